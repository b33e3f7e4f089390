// Stand-in for Minecraft's SectionPos: only the members Fenvilia uses.
package net.minecraft.core;

public class SectionPos {
    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(net.minecraft.world.level.ChunkPos chunk, int y) {
        return new SectionPos(chunk.x, y, chunk.z);
    }

    /** Packs section coordinates: x in the top 22 bits, z in the next 22, y in the low 20. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    /** The packed section holding the block. */
    public static long asLong(net.minecraft.core.BlockPos pos) {
        return asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static int x(long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    /** The section coordinate of a block coordinate: the block coordinate divided by 16, rounded down. */
    public static int blockToSectionCoord(int blockCoord) {
        return blockCoord >> 4;
    }

    public static int blockToSectionCoord(double blockCoord) {
        return blockToSectionCoord((int) Math.floor(blockCoord));
    }

    private final int x;
    private final int y;
    private final int z;

    public SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The lowest section of the chunk (section y -4, the bottom of the overworld). */
    public static SectionPos bottomOf(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return new SectionPos(chunk.getPos().x, -4, chunk.getPos().z);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SectionPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }
}
