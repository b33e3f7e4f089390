// Stand-in for Minecraft's PathNavigation: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.navigation;

/** Keeps where the mob was sent and how fast, and walks it there on a straight line; the stand-in does no path finding. */
public class PathNavigation {
    protected final net.minecraft.world.entity.Mob mob;
    protected final net.minecraft.world.level.Level level;
    private net.minecraft.world.phys.Vec3 target;
    private double speed;

    public PathNavigation(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new net.minecraft.world.phys.Vec3(x, y, z);
        this.speed = speed;
        // Always true here; Minecraft's returns false when no path is found.
        return true;
    }

    public boolean moveTo(net.minecraft.world.entity.Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void stop() {
        this.target = null;
        this.speed = 0.0;
    }

    public boolean isDone() {
        return target == null;
    }

    /** Whether the mob moves up and down toward where it was sent; a ground mob keeps to the ground. */
    protected boolean canFly() {
        return false;
    }

    /**
     * One step toward where the mob was sent, at its movement speed times the given speed, facing that way; within reach of
     * the spot (as close as the mob's width lets a path end) the mob is there and the navigation is done. A ground mob
     * off the ground takes no step; on the ground its step adds to its motion what the ground's friction takes off, so a
     * push it got (a knockback) still carries it.
     */
    public void tick() {
        if (target == null || !canFly() && !mob.onGround()) return;
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(target.x - mob.getX(), canFly() ? target.y - mob.getY() : 0.0, target.z - mob.getZ());
        double reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        if (to.length() < reach) {
            stop();
            return;
        }
        double step = Math.min(to.length(), mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) * speed);
        net.minecraft.world.phys.Vec3 move = to.normalize().scale(step);
        mob.setYRot((float) Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0F);
        if (canFly()) {
            mob.setDeltaMovement(move);
            return;
        }
        float drag = mob.level().getBlockState(net.minecraft.core.BlockPos.containing(mob.getX(), mob.getY() - 0.5, mob.getZ())).getBlock().getFriction() * 0.91F;
        mob.setDeltaMovement(mob.getDeltaMovement().add(move.x * (1.0F - drag), 0.0, move.z * (1.0F - drag)));
    }
}
