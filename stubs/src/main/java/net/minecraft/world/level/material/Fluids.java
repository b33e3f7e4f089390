// Stand-in for Minecraft's Fluids: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class Fluids {
    /** No fluid: in no tag. */
    public static final Fluid EMPTY = new Fluid(java.util.Set.of()) {};
    /** Water: in the water tag. */
    public static final Fluid WATER = new Fluid(java.util.Set.of(net.minecraft.tags.FluidTags.WATER)) {};
    /** Lava: in the lava tag. */
    public static final Fluid LAVA = new Fluid(java.util.Set.of(net.minecraft.tags.FluidTags.LAVA)) {};

}
