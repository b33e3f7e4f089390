// Stand-in for Minecraft's Creeper: only the members Fenvilia uses.
package net.minecraft.world.entity.monster;

public class Creeper extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
    /** How far the fuse has burned, the ticks it takes, and which way it runs (1 swelling, -1 calming). */
    private int swell;
    private int maxSwell = 30;
    private int swellDir = -1;

    /** While alive the fuse runs by its direction, never below zero; burned through, the creeper explodes. */
    @Override
    public void tick() {
        if (isAlive()) {
            int direction = swellDir;
            swell += direction;
            if (swell < 0) swell = 0;
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    /** The creeper blows up (strength 3) and is gone; on the server only. */
    private void explodeCreeper() {
        if (level() == null || level().isClientSide()) return;
        discard();
        // Minecraft uses mob interaction here, and doubles strength when charged.
        level().explode(this, getX(), getY(), getZ(), 3.0F, net.minecraft.world.level.Level.ExplosionInteraction.TNT);
    }
}
