// Stand-in for Minecraft's Holder: only the members Fenvilia uses.
package net.minecraft.core;

public class Holder<T> {
    public static class Reference<T> {
    }
}
