// Stand-in for Minecraft's CollisionGetter: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface CollisionGetter extends net.minecraft.world.level.BlockGetter {
}
