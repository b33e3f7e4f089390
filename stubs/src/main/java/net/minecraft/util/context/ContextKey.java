// Stand-in for Minecraft's ContextKey: only the members Fenvilia uses.
package net.minecraft.util.context;

public class ContextKey<T> {
}
