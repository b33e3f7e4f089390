// Stand-in for Minecraft's PrimedTnt: only the members Fenvilia uses.
package net.minecraft.world.entity.item;

/** Lit TNT; it explodes when its fuse runs out. */
public class PrimedTnt extends net.minecraft.world.entity.Entity {
    private net.minecraft.world.entity.LivingEntity owner;

    /** For stand-in subclasses that are built without a type or level. */
    protected PrimedTnt() {
        super();
    }

    /** TNT lit at the given place by {@code owner} (or by nothing). */
    public PrimedTnt(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.entity.LivingEntity owner) {
        super(null, level);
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
