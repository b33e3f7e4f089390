// Stand-in for Minecraft's Fluid: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class Fluid {
    /** The fluid's usual state; the stand-in keeps no fluid amounts, so it is the empty state. */
    public FluidState defaultFluidState() {
        return FluidState.EMPTY;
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
