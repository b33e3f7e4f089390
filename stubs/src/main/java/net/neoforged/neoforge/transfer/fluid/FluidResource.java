// Stand-in for NeoForge's FluidResource (a fluid, without amount, as a transferable resource): only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.level.material.Fluid;

/** One kind of fluid that handlers store amounts of. */
public final class FluidResource {
    private final Fluid fluid;

    public FluidResource(Fluid fluid) {
        this.fluid = fluid;
    }
}
