// Stand-in for Minecraft's VoxelShape: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    /** Where the segment first enters this shape placed at {@code pos}, with the face entered; null when it misses. */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.Vec3 best = null;
        net.minecraft.world.phys.AABB bestBox = null;
        for (net.minecraft.world.phys.AABB box : toAabbs()) {
            net.minecraft.world.phys.AABB placed = box.move(pos);
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = placed.clip(from, to);
            if (hit.isPresent() && (best == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(best))) {
                best = hit.get();
                bestBox = placed;
            }
        }
        if (best == null) return null;
        double eps = 1.0E-7;
        net.minecraft.core.Direction face;
        if (Math.abs(best.x - bestBox.minX) < eps) face = net.minecraft.core.Direction.WEST;
        else if (Math.abs(best.x - bestBox.maxX) < eps) face = net.minecraft.core.Direction.EAST;
        else if (Math.abs(best.y - bestBox.minY) < eps) face = net.minecraft.core.Direction.DOWN;
        else if (Math.abs(best.y - bestBox.maxY) < eps) face = net.minecraft.core.Direction.UP;
        else if (Math.abs(best.z - bestBox.minZ) < eps) face = net.minecraft.core.Direction.NORTH;
        else face = net.minecraft.core.Direction.SOUTH;
        // Inside is always false; the game reports a segment starting inside the shape as an
        // inside hit.
        return new net.minecraft.world.phys.BlockHitResult(best, face, pos, false);
    }

    /** The box enclosing the whole shape; an empty shape has none. */
    public net.minecraft.world.phys.AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (net.minecraft.world.phys.AABB box : boxes) {
            minX = Math.min(minX, box.minX);
            minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        return new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** This shape moved by the offset. */
    public VoxelShape move(double dx, double dy, double dz) {
        java.util.List<net.minecraft.world.phys.AABB> moved = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.AABB box : boxes) moved.add(box.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    /** The highest coordinate along the axis; negative infinity when empty. */
    public double max(net.minecraft.core.Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (net.minecraft.world.phys.AABB box : boxes)
            max = Math.max(max, switch (axis) { case X -> box.maxX; case Y -> box.maxY; case Z -> box.maxZ; });
        return max;
    }

    /** The same shape; boxes are not merged here. */
    public VoxelShape optimize() {
        return this;
    }

    private final java.util.List<net.minecraft.world.phys.AABB> boxes;

    /** A shape made of these boxes, in block-local coordinates from 0 to 1. */
    public VoxelShape(java.util.List<net.minecraft.world.phys.AABB> boxes) {
        this.boxes = java.util.List.copyOf(boxes);
    }

    /** The boxes this shape is made of. */
    public java.util.List<net.minecraft.world.phys.AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }
}
