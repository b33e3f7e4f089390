// Stand-in for NeoForge's EntityTickEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.tick;

/**
 * Unlike NeoForge, Post and Pre extend nothing here, so neither is an EntityTickEvent.
 */
public class EntityTickEvent {
    /** An entity tick (post). */
    public static class Post {
        private final net.minecraft.world.entity.Entity entity;

        public Post(net.minecraft.world.entity.Entity entity) {
            this.entity = entity;
        }

        public net.minecraft.world.entity.Entity getEntity() { return entity; }
    }
    /** An entity tick (pre). */
    public static class Pre {
        private final net.minecraft.world.entity.Entity entity;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        public Pre(net.minecraft.world.entity.Entity entity) {
            this.entity = entity;
        }

        public net.minecraft.world.entity.Entity getEntity() { return entity; }
    }
}
