// Stand-in for Minecraft's LightningBolt: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** A lightning strike: on its first tick it hits the entities around it, then it fades. */
public class LightningBolt extends net.minecraft.world.entity.Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /**
     * Strikes each entity within 3 blocks once, unless a listener of NeoForge's struck-by-lightning
     * event spares it; then counts down its life.
     */
    @Override
    public void tick() {
        super.tick();
        // No fire is started here, unlike the game's bolt.
        if (level() instanceof net.minecraft.server.level.ServerLevel level && tickCount == 1) {
            for (Entity entity : level.getEntities(this, getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive)) {
                if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent(entity, this)).isCanceled()) {
                    entity.thunderHit(level, this);
                }
            }
        }
        if (--life < 0) discard();
    }
}
