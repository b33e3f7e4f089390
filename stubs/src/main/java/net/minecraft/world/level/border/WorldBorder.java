// Stand-in for Minecraft's WorldBorder: only the members Fenvilia uses.
package net.minecraft.world.level.border;

/** A square border around the origin; the stand-in's border is as wide as the game allows. */
public class WorldBorder {
    /** Whether the whole box lies inside the border. */
    public boolean isWithinBounds(net.minecraft.world.phys.AABB box) {
        return isWithinBounds(net.minecraft.core.BlockPos.containing(box.minX, box.minY, box.minZ))
                && isWithinBounds(net.minecraft.core.BlockPos.containing(box.maxX, box.maxY, box.maxZ));
    }
    private final double size = 59_999_968.0;

    public boolean isWithinBounds(net.minecraft.core.BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}
