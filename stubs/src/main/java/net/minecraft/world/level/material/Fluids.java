// Stand-in for Minecraft's Fluids: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class Fluids {
    /** No fluid: in no tag. */
    public static final Fluid EMPTY = new Fluid(java.util.Set.of()) {};

}
