// Stand-in for Minecraft's BlockGetter: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface BlockGetter {
    /** The fluid at {@code pos}: the fluid its block state holds. */
    default net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The lowest block y; the stand-in's worlds span y -64 to 319. */
    default int getMinY() {
        return -64;
    }

    /** The number of block layers, from the lowest y up. */
    default int getHeight() {
        return 384;
    }

    /**
     * Visits, in order, every block a straight line from {@code from} to {@code to} passes through,
     * until the visitor returns a non-null result; if none does, the miss factory gives the result.
     */
    static <T, C> T traverseBlocks(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, C context,
            java.util.function.BiFunction<C, net.minecraft.core.BlockPos, T> visitor,
            java.util.function.Function<C, T> missFactory) {
        if (from.equals(to)) return missFactory.apply(context);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        // Fraction of the line needed to cross one block along each axis, and to reach the first boundary.
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double nextX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double nextY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        T result = visitor.apply(context, new net.minecraft.core.BlockPos(x, y, z));
        if (result != null) return result;
        while (x != endX || y != endY || z != endZ) {
            if (nextX <= nextY && nextX <= nextZ) {
                if (nextX > 1.0) break;
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                if (nextY > 1.0) break;
                y += stepY;
                nextY += deltaY;
            } else {
                if (nextZ > 1.0) break;
                z += stepZ;
                nextZ += deltaZ;
            }
            result = visitor.apply(context, new net.minecraft.core.BlockPos(x, y, z));
            if (result != null) return result;
        }
        return missFactory.apply(context);
    }

    /**
     * Walks the ray block by block and stops at the first block (or fluid) the context says
     * stops it; a miss ends at the ray's end.
     */
    default net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 to = context.getTo();
        net.minecraft.world.phys.Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.x);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.y);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.z);
        double maxX = stepX == 0 ? Double.POSITIVE_INFINITY : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double maxY = stepY == 0 ? Double.POSITIVE_INFINITY : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double maxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        double entered = 0.0D;
        net.minecraft.core.Direction face = null;
        while (entered <= 1.0D) {
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
            net.minecraft.world.level.block.state.BlockState state = this.getBlockState(pos);
            // A non-air block is hit at the face of its cell, unlike Minecraft, which clips the
            // ray against the block's shape (a slab is hit at its surface).
            if (state != null && (context.stopsAt(state) || context.stopsAtFluid(state))) {
                net.minecraft.world.phys.Vec3 location = from.add(delta.scale(entered));
                return new net.minecraft.world.phys.BlockHitResult(location, face == null ? net.minecraft.core.Direction.UP : face, pos, face == null);
            }
            if (maxX <= maxY && maxX <= maxZ) {
                entered = maxX; maxX += deltaX; x += stepX;
                face = stepX > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
            } else if (maxY <= maxZ) {
                entered = maxY; maxY += deltaY; y += stepY;
                face = stepY > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
            } else {
                entered = maxZ; maxZ += deltaZ; z += stepZ;
                face = stepZ > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
            }
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, face == null ? net.minecraft.core.Direction.UP : face,
                net.minecraft.core.BlockPos.containing(to));
    }

    /** The block state at {@code pos}; air where nothing was placed. */
    net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos);

    /** The block entity at {@code pos}, or null. */
    net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos);
}
