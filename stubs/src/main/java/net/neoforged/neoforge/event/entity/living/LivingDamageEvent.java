// Stand-in for NeoForge's LivingDamageEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingDamageEvent {
    public static class Post {
        private final LivingEntity entity;
        private final DamageSource source;
        private final float originalDamage;
        private final float inflictedDamage;
        private final float healthDamage;
        private final java.util.Map<net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction, Float> reductions;

        /** Damage that was dealt: as asked, after reductions (what armour and effects took off), and what came off health (after absorption). */
        public Post(LivingEntity entity, DamageSource source, float originalDamage, float inflictedDamage, float healthDamage,
                java.util.Map<net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction, Float> reductions) {
            this.reductions = reductions;
            this.entity = entity;
            this.source = source;
            this.originalDamage = originalDamage;
            this.inflictedDamage = inflictedDamage;
            this.healthDamage = healthDamage;
        }

        public LivingEntity getEntity() { return entity; }
        public DamageSource getSource() { return source; }
        public float getOriginalDamage() { return originalDamage; }
        public float getInflictedDamage() { return inflictedDamage; }
        public float getHealthDamage() { return healthDamage; }

        /**
         * How much a reduction step took off. Absorption is what was dealt but not taken from
         * health; armour and effects took what the hit recorded (0 where they took nothing).
         */
        public float getReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction type) {
            return type == net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ABSORPTION
                    ? Math.max(0.0F, inflictedDamage - healthDamage) : reductions.getOrDefault(type, 0.0F);
        }
    }
    public static class Pre {
        private final LivingEntity entity;
        private final DamageSource source;
        private final float originalDamage;
        private float newDamage;

        /** Damage about to be dealt after reductions; listeners may change it. */
        public Pre(LivingEntity entity, DamageSource source, float damage) {
            this.entity = entity;
            this.source = source;
            this.originalDamage = damage;
            this.newDamage = damage;
        }

        public LivingEntity getEntity() { return entity; }
        public DamageSource getSource() { return source; }
        public float getOriginalDamage() { return originalDamage; }
        public float getNewDamage() { return newDamage; }
        public void setNewDamage(float damage) { this.newDamage = damage; }
        /** The damage that will be inflicted: the new damage as listeners left it. */
        public float getInflictedDamage() { return newDamage; }
    }
}
