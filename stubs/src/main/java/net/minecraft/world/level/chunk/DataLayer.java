// Stand-in for Minecraft's DataLayer: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

/** The light levels of one section, 4 bits per block; empty until data is given. */
public class DataLayer {
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        if (data.length != 2048) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
    }

    /** The light at section-local x, y, z. */
    public int get(int x, int y, int z) {
        if (data == null) return 0;
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }
}
