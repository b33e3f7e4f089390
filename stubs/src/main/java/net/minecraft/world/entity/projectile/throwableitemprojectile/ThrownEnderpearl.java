// Stand-in for Minecraft's ThrownEnderpearl: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEnderpearl extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
    /** A pearl thrown by {@code owner} from its eyes. */
    public ThrownEnderpearl(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner) {
        super(net.minecraft.world.entity.EntityType.ENDER_PEARL, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    /**
     * Where the pearl lands its owner (a player in the same level) is moved to, unless a listener
     * of NeoForge's ender pearl teleport event cancels it; the landing hurts the player by 5. The
     * pearl is gone.
     */
    @Override
    protected void onHit(net.minecraft.world.phys.HitResult hit) {
        super.onHit(hit);
        // Never spawns an endermite here; Minecraft sometimes spawns one where the pearl lands.
        if (level() instanceof net.minecraft.server.level.ServerLevel level && getOwner() instanceof net.minecraft.server.level.ServerPlayer player
                && player.level() == level && player.isAlive()) {
            net.minecraft.world.phys.Vec3 to = hit.getLocation();
            var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTeleportEvent.EnderPearl(player, to.x, to.y, to.z));
            if (!event.isCanceled()) {
                player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
                player.resetFallDistance();
                player.hurtServer(level, damageSources().fall(), 5.0F);
            }
        }
        discard();
    }
}
