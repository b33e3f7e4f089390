// Stand-in for Minecraft's ClipContext: only the members Fenvilia uses.
package net.minecraft.world.level;

/** A ray from one point to another, and which blocks and fluids stop it. */
public class ClipContext {
    private final net.minecraft.world.phys.Vec3 from;
    private final net.minecraft.world.phys.Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final net.minecraft.world.entity.Entity entity;

    public ClipContext(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, Block block, Fluid fluid, net.minecraft.world.entity.Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public net.minecraft.world.phys.Vec3 getFrom() {
        return this.from;
    }

    public net.minecraft.world.phys.Vec3 getTo() {
        return this.to;
    }

    /** Whether the block stops the ray: every non-air block does (as a full cube). */
    public boolean stopsAt(net.minecraft.world.level.block.state.BlockState state) {
        return !state.isAir();
    }

    /** Whether the fluid stops the ray: only with {@link Fluid#ANY}. */
    public boolean stopsAtFluid(net.minecraft.world.level.block.state.BlockState state) {
        return this.fluid == Fluid.ANY && !state.getFluidState().isEmpty();
    }

    /** Which block shapes stop the ray; the stand-in treats every non-air block as a full cube. */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE, ANY
    }
}
