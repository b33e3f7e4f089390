// Stand-in for Minecraft's ClientLevel: only the members Fenvilia uses.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
    private static final net.minecraft.world.phys.AABB EVERYWHERE = new net.minecraft.world.phys.AABB(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();

    public net.minecraft.world.TickRateManager tickRateManager() {
        return tickRateManager;
    }

    /** The players in this level. */
    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> players() {
        java.util.List<net.minecraft.client.player.AbstractClientPlayer> players = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : getEntities(null, EVERYWHERE)) {
            if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    /** Every entity the level would draw this frame. */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return getEntities(null, EVERYWHERE);
    }

    /** Removes the entity with the id, if it is here. */
    public void removeEntity(int id, net.minecraft.world.entity.Entity.RemovalReason reason) {
        net.minecraft.world.entity.Entity entity = getEntity(id);
        if (entity != null) entity.remove(reason);
    }

    /** Spawns a particle; the stand-in draws none. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed) {
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

}
