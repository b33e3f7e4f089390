// Stand-in for Minecraft's LookControl: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.control;

/** Turns the mob's head toward a point at once. */
public class LookControl {
    protected final net.minecraft.world.entity.Mob mob;

    public LookControl(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(net.minecraft.world.entity.Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        double dx = x - mob.getX();
        double dy = y - mob.getEyeY();
        double dz = z - mob.getZ();
        // Ignores the turn limits the game eases within.
        mob.setYHeadRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
