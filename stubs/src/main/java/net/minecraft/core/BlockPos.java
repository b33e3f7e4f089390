// Stand-in for Minecraft's BlockPos: only the members Fenvilia uses.
package net.minecraft.core;

public class BlockPos {
    /** A movable copy. */
    public MutableBlockPos mutable() {
        return new MutableBlockPos(getX(), getY(), getZ());
    }

    /** The same column at height {@code y}. */
    public BlockPos atY(int y) {
        return new BlockPos(getX(), y, getZ());
    }

    /** "x, y, z". */
    public String toShortString() {
        return getX() + ", " + getY() + ", " + getZ();
    }
    /** A position as the list [x, y, z]. */
    public static final com.mojang.serialization.Codec<BlockPos> CODEC = com.mojang.serialization.Codec.INT.listOf().comapFlatMap(
            list -> list.size() == 3 ? com.mojang.serialization.DataResult.success(new BlockPos(list.get(0), list.get(1), list.get(2)))
                    : com.mojang.serialization.DataResult.error(() -> "Block position needs 3 coordinates, got " + list.size()),
            pos -> java.util.List.of(pos.getX(), pos.getY(), pos.getZ()));
    /** Squared distance from this block's center to {@code point}. */
    public double distToCenterSqr(net.minecraft.world.phys.Vec3 point) {
        double dx = getX() + 0.5 - point.x, dy = getY() + 0.5 - point.y, dz = getZ() + 0.5 - point.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** The block containing the point: coordinates rounded down. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(net.minecraft.world.phys.Vec3 point) {
        return containing(point.x, point.y, point.z);
    }

    /** Packs x and z in 26 bits each and y in 12 bits into one long. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public static int getX(long packed) {
        return (int) (packed >> 38);
    }

    public static int getY(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int getZ(long packed) {
        return (int) (packed << 26 >> 38);
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    /** Every position in the box spanned by the two corners, inclusive. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    /**
     * This stub builds every position up front in a list, with x changing fastest, then z, then y.
     * Minecraft walks the box lazily, with x fastest, then y, then z, and hands back one reused
     * mutable position that callers must copy with immutable().
     */
    public static Iterable<BlockPos> betweenClosed(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        java.util.List<BlockPos> positions = new java.util.ArrayList<>();
        for (int py = minY; py <= maxY; py++)
            for (int pz = minZ; pz <= maxZ; pz++)
                for (int px = minX; px <= maxX; px++) positions.add(new BlockPos(px, py, pz));
        return positions;
    }

    /**
     * This stub always returns a new copy, while Minecraft's BlockPos returns itself and only
     * MutableBlockPos makes a copy there.
     */
    public BlockPos immutable() {
        return new BlockPos(x, y, z);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(BlockPos other) {
        return offset(other.x, other.y, other.z);
    }

    public BlockPos subtract(BlockPos other) {
        return offset(-other.x, -other.y, -other.z);
    }

    public BlockPos multiply(int factor) {
        return new BlockPos(x * factor, y * factor, z * factor);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos above(int distance) {
        return offset(0, distance, 0);
    }

    public BlockPos below(int distance) {
        return offset(0, -distance, 0);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public double distSqr(BlockPos other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public net.minecraft.world.phys.Vec3 getCenter() {
        return new net.minecraft.world.phys.Vec3(x + 0.5, y + 0.5, z + 0.5);
    }

    public net.minecraft.world.phys.Vec3 getBottomCenter() {
        return new net.minecraft.world.phys.Vec3(x + 0.5, y, z + 0.5);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** A position that can be moved in place, to walk positions without allocating. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos setY(int y) {
            this.y = y;
            return this;
        }

        /** A fixed copy. */
        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }
}
