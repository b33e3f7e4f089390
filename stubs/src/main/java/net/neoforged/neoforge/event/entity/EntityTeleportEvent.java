// Stand-in for NeoForge's EntityTeleportEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
    private final net.minecraft.world.entity.Entity entity;
    private boolean canceled;

    /** An entity about to teleport. */
    public EntityTeleportEvent(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }

    /** Whether a listener stopped the teleport. */
    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /** Where the entity is going. */
    private double targetX, targetY, targetZ;

    /**
     * Unlike NeoForge, the target has no setters here, so a listener cannot redirect the teleport.
     */
    protected EntityTeleportEvent(net.minecraft.world.entity.Entity entity, double targetX, double targetY, double targetZ) {
        this(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    /** An entity about to be moved by the teleport command. */
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(net.minecraft.world.entity.Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }

    /** A player about to be moved where its thrown ender pearl landed. */
    public static class EnderPearl extends EntityTeleportEvent {
        public EnderPearl(net.minecraft.server.level.ServerPlayer entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }

}
