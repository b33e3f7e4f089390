// Stand-in for Minecraft's GlobalPos: only the members Fenvilia uses.
package net.minecraft.core;

public class GlobalPos {
    private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
    private final BlockPos pos;

    private GlobalPos(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos.immutable();
    }

    /** A block position in a dimension. */
    public static GlobalPos of(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }

    /** Equal when both the dimension and the block position are. */
    @Override
    public boolean equals(Object other) {
        return other instanceof GlobalPos that && dimension.equals(that.dimension) && pos.equals(that.pos);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(dimension, pos);
    }

}
