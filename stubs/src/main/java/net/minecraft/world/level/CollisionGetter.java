// Stand-in for Minecraft's CollisionGetter: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface CollisionGetter extends net.minecraft.world.level.BlockGetter {
    /** Whether a block with a collision shape meets the area (every solid block counts as suffocating here). */
    default boolean collidesWithSuffocatingBlock(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB area) {
        return new BlockCollisions<>(this, entity, area, true, (pos, shape) -> shape).hasNext();
    }
}
