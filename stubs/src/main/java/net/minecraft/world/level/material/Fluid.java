// Stand-in for Minecraft's Fluid: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class Fluid {
    private FluidState state;

    /** The fluid's usual state (its only one: the stand-in keeps no fluid amounts). */
    public FluidState defaultFluidState() {
        if (state == null) state = this == Fluids.EMPTY ? FluidState.EMPTY : new FluidState(this);
        return state;
    }

    private final java.util.Set<net.minecraft.tags.TagKey<Fluid>> tags;

    /** A fluid in the given tags. */
    protected Fluid(java.util.Set<net.minecraft.tags.TagKey<Fluid>> tags) {
        this.tags = java.util.Set.copyOf(tags);
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

}
