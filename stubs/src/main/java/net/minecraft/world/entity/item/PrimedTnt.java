// Stand-in for Minecraft's PrimedTnt: only the members Fenvilia uses.
package net.minecraft.world.entity.item;

/** Lit TNT; it explodes when its fuse runs out. */
public class PrimedTnt extends net.minecraft.world.entity.Entity {
    /** Falls and slides, then burns one tick of fuse; when it runs out the TNT explodes (on the server). */
    @Override
    public void tick() {
        super.tick();
        if (level() == null) return;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
        int remaining = getFuse() - 1;
        setFuse(remaining);
        if (remaining <= 0) {
            discard();
            if (!level().isClientSide()) {
                // Strength is fixed at 4 here; Minecraft's TNT takes it from a saved field
                // defaulting to 4.
                level().explode(this, getX(), getY() + getBbHeight() / 16.0, getZ(), 4.0F, net.minecraft.world.level.Level.ExplosionInteraction.TNT);
            }
        }
    }
    private net.minecraft.world.entity.LivingEntity owner;

    /** For stand-in subclasses that are built without a type or level. */
    protected PrimedTnt() {
        super();
    }

    /** TNT lit at the given place by {@code owner} (or by nothing). */
    public PrimedTnt(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.entity.LivingEntity owner) {
        super(net.minecraft.world.entity.EntityType.TNT, level);
        setPos(x, y, z);
        this.owner = owner;
    }

    private int fuse = 80;

    /** Ticks left before the explosion. */
    public int getFuse() {
        return fuse;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }
}
