// Stand-in for Minecraft's MapColor: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor STONE = new MapColor(11);

    public static final MapColor METAL = new MapColor(6);

    public static final MapColor ICE = new MapColor(5);

    public static final MapColor SNOW = new MapColor(8);

    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22);

    public static final MapColor DEEPSLATE = new MapColor(59);

    /** The colour's index on maps. */
    public final int id;

    private MapColor(int id) {
        this.id = id;
    }
}
