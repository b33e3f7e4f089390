// Stand-in for NeoForge's MobEffectEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectEvent {
    public static class Added {
        private final LivingEntity entity;
        private final MobEffectInstance oldEffect;
        private final MobEffectInstance effect;
        private final Entity source;
        /**
         * This stub lets listeners cancel Added, while NeoForge's Added event is not cancellable.
         */
        private boolean canceled;

        /** An effect being added to an entity, replacing {@code oldEffect} (or null). */
        public Added(LivingEntity entity, MobEffectInstance oldEffect, MobEffectInstance effect, Entity source) {
            this.entity = entity;
            this.oldEffect = oldEffect;
            this.effect = effect;
            this.source = source;
        }

        public LivingEntity getEntity() { return entity; }
        public MobEffectInstance getEffectInstance() { return effect; }
        public MobEffectInstance getOldEffectInstance() { return oldEffect; }
        public Entity getEffectSource() { return source; }
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }
    }
    public static class Applicable {
        private final LivingEntity entity;
        private final MobEffectInstance effect;
        private Result result = Result.DEFAULT;

        /** Asks whether an effect may be applied to an entity. */
        public Applicable(LivingEntity entity, MobEffectInstance effect) {
            this.entity = entity;
            this.effect = effect;
        }

        public LivingEntity getEntity() { return entity; }
        public MobEffectInstance getEffectInstance() { return effect; }
        public void setResult(Result result) { this.result = result; }
        public Result getResult() { return result; }
        /** Whether the effect is applied: by the usual rules, always, or never. */
        public enum Result {
            APPLY,
            DEFAULT,
            DO_NOT_APPLY
        }
    }
    public static class Expired {
        private final LivingEntity entity;
        private final MobEffectInstance effect;
        /**
         * As with Added, this stub allows cancelling, while NeoForge's Expired event is not
         * cancellable.
         */
        private boolean canceled;

        /** An effect running out on an entity. */
        public Expired(LivingEntity entity, MobEffectInstance effect) {
            this.entity = entity;
            this.effect = effect;
        }

        public LivingEntity getEntity() { return entity; }
        public MobEffectInstance getEffectInstance() { return effect; }
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }
    }
    public static class Remove {
        private final LivingEntity entity;
        private final Holder<MobEffect> effect;
        private final MobEffectInstance instance;
        private boolean canceled;

        /** An effect being removed from an entity; {@code instance} is null when it had none. */
        public Remove(LivingEntity entity, Holder<MobEffect> effect, MobEffectInstance instance) {
            this.entity = entity;
            this.effect = effect;
            this.instance = instance;
        }

        public LivingEntity getEntity() { return entity; }
        public Holder<MobEffect> getEffect() { return effect; }
        public MobEffectInstance getEffectInstance() { return instance; }
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }
    }
}
