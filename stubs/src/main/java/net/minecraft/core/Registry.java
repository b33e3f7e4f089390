// Stand-in for Minecraft's Registry: only the members Fenvilia uses.
package net.minecraft.core;

public class Registry<T> {
}
