// Stand-in for Minecraft's FluidState: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class FluidState {
    /** How high the fluid stands in its block, 0 to 1: nothing for no fluid, else the full block. */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return empty ? 0.0F : 1.0F;
    }

    /** The fluid of this state; the stand-in's states hold no fluid. */
    private final Fluid type = Fluids.EMPTY;

    public Fluid getType() {
        return type;
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** The state of no fluid at all. */
    public static final FluidState EMPTY = new FluidState(true);

    private final boolean empty;

    private FluidState(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** The block this fluid stands as when placed alone: air for no fluid. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
