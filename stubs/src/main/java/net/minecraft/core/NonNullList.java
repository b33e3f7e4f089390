// Stand-in for Minecraft's NonNullList: only the members Fenvilia uses.
package net.minecraft.core;

public class NonNullList<T> {
}
