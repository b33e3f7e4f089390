// Stand-in for Minecraft's PathNavigation: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.navigation;

/** Keeps where the mob was sent and how fast; the stand-in does no path finding. */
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
}
