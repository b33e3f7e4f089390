// Stand-in for NeoForge's PlayerXpEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

public class PlayerXpEvent {
    /** A player about to pick up an experience orb; cancelling leaves it. */
    public static class PickupXp {
        private final net.minecraft.world.entity.player.Player entity;
        private final net.minecraft.world.entity.ExperienceOrb orb;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        public PickupXp(net.minecraft.world.entity.player.Player entity, net.minecraft.world.entity.ExperienceOrb orb) {
            this.entity = entity;
            this.orb = orb;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.world.entity.ExperienceOrb getOrb() { return orb; }
    }
}
