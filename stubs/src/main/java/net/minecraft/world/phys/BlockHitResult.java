// Stand-in for Minecraft's BlockHitResult: only the members Fenvilia uses.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {
}
