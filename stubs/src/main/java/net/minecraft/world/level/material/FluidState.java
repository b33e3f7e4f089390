// Stand-in for Minecraft's FluidState: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class FluidState {
    /** How high the fluid stands in its block, 0 to 1: nothing for no fluid, else the full block. */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return isEmpty() ? 0.0F : 1.0F;
    }

    /** The fluid of this state; the stand-in keeps no fluid amounts, so a fluid has one state. */
    private final Fluid type;

    public Fluid getType() {
        return type;
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** The state of no fluid at all. */
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY);

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    /** The block this fluid stands as when placed alone: air for no fluid. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        // Air for every fluid here; Minecraft gives the water or lava block.
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
