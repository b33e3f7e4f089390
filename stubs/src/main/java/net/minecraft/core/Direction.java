// Stand-in for Minecraft's Direction: only the members Fenvilia uses.
package net.minecraft.core;

public enum Direction {
    ;
    public static class Axis {
    }
}
