// Stand-in for Minecraft's Shapes: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

public class Shapes {
    /** The shape of one box. */
    public static VoxelShape create(net.minecraft.world.phys.AABB box) {
        return new VoxelShape(java.util.List.of(box));
    }

    /** The shape with no boxes. */
    public static VoxelShape empty() {
        return new VoxelShape(java.util.List.of());
    }

    /** Whether combining the shapes leaves anything. */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        return !joinUnoptimized(first, second, op).isEmpty();
    }

    /** Combines the shapes box by box. */
    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp op) {
        java.util.List<net.minecraft.world.phys.AABB> result = new java.util.ArrayList<>();
        if (op == BooleanOp.AND) {
            for (net.minecraft.world.phys.AABB a : first.toAabbs())
                for (net.minecraft.world.phys.AABB b : second.toAabbs())
                    if (a.intersects(b)) result.add(new net.minecraft.world.phys.AABB(Math.max(a.minX, b.minX), Math.max(a.minY, b.minY),
                            Math.max(a.minZ, b.minZ), Math.min(a.maxX, b.maxX), Math.min(a.maxY, b.maxY), Math.min(a.maxZ, b.maxZ)));
        } else {
            java.util.List<net.minecraft.world.phys.AABB> left = new java.util.ArrayList<>(first.toAabbs());
            for (net.minecraft.world.phys.AABB cutter : second.toAabbs()) {
                java.util.List<net.minecraft.world.phys.AABB> next = new java.util.ArrayList<>();
                for (net.minecraft.world.phys.AABB box : left) subtract(box, cutter, next);
                left = next;
            }
            result.addAll(left);
        }
        return new VoxelShape(result);
    }

    /** Adds the parts of {@code box} outside {@code cutter} (at most six boxes). */
    private static void subtract(net.minecraft.world.phys.AABB box, net.minecraft.world.phys.AABB cutter, java.util.List<net.minecraft.world.phys.AABB> out) {
        if (!box.intersects(cutter)) {
            out.add(box);
            return;
        }
        double x0 = Math.max(box.minX, cutter.minX), x1 = Math.min(box.maxX, cutter.maxX);
        double y0 = Math.max(box.minY, cutter.minY), y1 = Math.min(box.maxY, cutter.maxY);
        double z0 = Math.max(box.minZ, cutter.minZ), z1 = Math.min(box.maxZ, cutter.maxZ);
        if (box.minX < x0) out.add(new net.minecraft.world.phys.AABB(box.minX, box.minY, box.minZ, x0, box.maxY, box.maxZ));
        if (x1 < box.maxX) out.add(new net.minecraft.world.phys.AABB(x1, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        if (box.minY < y0) out.add(new net.minecraft.world.phys.AABB(x0, box.minY, box.minZ, x1, y0, box.maxZ));
        if (y1 < box.maxY) out.add(new net.minecraft.world.phys.AABB(x0, y1, box.minZ, x1, box.maxY, box.maxZ));
        if (box.minZ < z0) out.add(new net.minecraft.world.phys.AABB(x0, y0, box.minZ, x1, y1, z0));
        if (z1 < box.maxZ) out.add(new net.minecraft.world.phys.AABB(x0, y0, z1, x1, y1, box.maxZ));
    }

    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    /** The full block. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** One box, in block-local coordinates from 0 to 1. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // A min above its max is swapped by the AABB constructor, so the box is still built;
        // Minecraft's Shapes.box throws IllegalArgumentException instead.
        return new VoxelShape(java.util.List.of(new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** The union of the shapes. */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        // Only concatenates the box lists, so overlapping boxes stay as given; Minecraft joins the
        // shapes into one merged voxel shape, whose toAabbs can list fewer, different boxes.
        java.util.List<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        return new VoxelShape(boxes);
    }
}
