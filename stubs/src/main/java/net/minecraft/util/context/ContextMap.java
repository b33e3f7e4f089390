// Stand-in for Minecraft's ContextMap: only the members Fenvilia uses.
package net.minecraft.util.context;

public class ContextMap {
}
