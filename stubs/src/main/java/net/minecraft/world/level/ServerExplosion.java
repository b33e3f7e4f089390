// Stand-in for Minecraft's ServerExplosion: only the members Fenvilia uses.
package net.minecraft.world.level;

public class ServerExplosion implements net.minecraft.world.level.Explosion {
    private final net.minecraft.server.level.ServerLevel level;
    private final net.minecraft.world.entity.Entity source;
    private final net.minecraft.world.phys.Vec3 center;
    private final float radius;

    /** An explosion of strength {@code radius} at {@code center}, caused by {@code source} (or nothing). */
    public ServerExplosion(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity source,
            net.minecraft.world.phys.Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    /** Breaks the blocks the blast reaches. */
    public void explode() {
        // Unlike Minecraft, which also damages and pushes entities, this stub only breaks blocks.
        interactWithBlocks(calculateExplodedPositions());
    }

    /** The blocks within the radius that are breakable and whose blast resistance stays below the strength. */
    private java.util.List<net.minecraft.core.BlockPos> calculateExplodedPositions() {
        java.util.List<net.minecraft.core.BlockPos> positions = new java.util.ArrayList<>();
        int r = (int) Math.ceil(radius);
        net.minecraft.core.BlockPos origin = net.minecraft.core.BlockPos.containing(center);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            // This is a sphere with a fixed resistance cut-off, unlike Minecraft's rays that
            // weaken through blocks.
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            net.minecraft.core.BlockPos pos = origin.offset(dx, dy, dz);
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0
                    || state.getBlock().getExplosionResistance() >= radius) continue;
            positions.add(pos);
        }
        return positions;
    }

    /** Each block is hit in turn; whatever the hits drop is spawned where it fell. */
    private void interactWithBlocks(java.util.List<net.minecraft.core.BlockPos> blocks) {
        for (net.minecraft.core.BlockPos pos : blocks) {
            level.getBlockState(pos).onExplosionHit(level, pos, this,
                    (stack, at) -> net.minecraft.world.level.block.Block.popResource(level, at, stack));
        }
    }
    /** The share (0 to 1) of points spread over the entity's box from which {@code center} can be seen past solid blocks. */
    public static float getSeenPercent(net.minecraft.world.phys.Vec3 center, net.minecraft.world.entity.Entity entity) {
        net.minecraft.world.phys.AABB box = entity.getBoundingBox();
        int seen = 0, total = 0;
        for (int ix = 0; ix <= 2; ix++) for (int iy = 0; iy <= 2; iy++) for (int iz = 0; iz <= 2; iz++) {
            net.minecraft.world.phys.Vec3 point = new net.minecraft.world.phys.Vec3(
                    box.minX + (box.maxX - box.minX) * ix / 2.0, box.minY + (box.maxY - box.minY) * iy / 2.0, box.minZ + (box.maxZ - box.minZ) * iz / 2.0);
            total++;
            if (entity.level().clip(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType()
                    == net.minecraft.world.phys.HitResult.Type.MISS) seen++;
        }
        return (float) seen / total;
    }

}
