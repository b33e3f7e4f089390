// Stand-in for Minecraft's HitResult: only the members Fenvilia uses.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
