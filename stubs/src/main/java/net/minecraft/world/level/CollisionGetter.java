// Stand-in for Minecraft's CollisionGetter: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface CollisionGetter extends net.minecraft.world.level.BlockGetter {
    /** The collision shapes, for {@code context}, of the blocks the area touches, moved to where they are. */
    default Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisionsFromContext(
            net.minecraft.world.phys.shapes.CollisionContext context, net.minecraft.world.phys.AABB area) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.ArrayList<>();
        int minX = (int) Math.floor(area.minX), minY = (int) Math.floor(area.minY), minZ = (int) Math.floor(area.minZ);
        int maxX = (int) Math.floor(area.maxX), maxY = (int) Math.floor(area.maxY), maxZ = (int) Math.floor(area.maxZ);
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
            java.util.List<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
            for (net.minecraft.world.phys.AABB part : getBlockState(pos).getCollisionShape(this, pos, context).toAabbs()) {
                net.minecraft.world.phys.AABB placed = part.move(pos);
                if (placed.intersects(area)) boxes.add(placed);
            }
            if (!boxes.isEmpty()) shapes.add(new net.minecraft.world.phys.shapes.VoxelShape(boxes));
        }
        return shapes;
    }
    /** Whether a block with a collision shape meets the area (every solid block counts as suffocating here). */
    default boolean collidesWithSuffocatingBlock(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB area) {
        return new BlockCollisions<>(this, entity, area, true, (pos, shape) -> shape).hasNext();
    }
}
