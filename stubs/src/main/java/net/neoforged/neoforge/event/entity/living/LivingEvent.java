// Stand-in for NeoForge's LivingEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingEvent {
    /** A living entity jumping. */
    public static class LivingJumpEvent {
        private final net.minecraft.world.entity.LivingEntity entity;

        public LivingJumpEvent(net.minecraft.world.entity.LivingEntity entity) {
            this.entity = entity;
        }

        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    }
    /** How visible a living entity is to a looking entity; listeners scale the visibility. */
    public static class LivingVisibilityEvent {
        private final net.minecraft.world.entity.LivingEntity entity;
        private final net.minecraft.world.entity.Entity lookingEntity;
        private double visibilityModifier;

        public LivingVisibilityEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.Entity lookingEntity, double originalMultiplier) {
            this.entity = entity;
            this.lookingEntity = lookingEntity;
            this.visibilityModifier = originalMultiplier;
        }

        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
        /** The entity looking, or null. */
        public net.minecraft.world.entity.Entity getLookingEntity() { return lookingEntity; }
        /** Multiplies the visibility by {@code modifier}. */
        public void modifyVisibility(double modifier) { this.visibilityModifier *= modifier; }
        public double getVisibilityModifier() { return visibilityModifier; }
    }
}
