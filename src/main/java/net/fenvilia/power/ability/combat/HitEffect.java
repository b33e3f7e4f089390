/*
 * Configurable mob effect for a living entity, with a duration in ticks, a level that starts at 1
 * and a particle toggle.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public record HitEffect(
        Holder<MobEffect> effect,
        int duration,
        int level,
        boolean particles
) {

    /**
     * Duration is limited to 1–1,200,000 ticks (20 × 60000). Level defaults to 1 and particles
     * default to off.
     */
    public static final Codec<HitEffect> CODEC = RecordCodecBuilder.create(builder -> builder.group(
            MobEffect.CODEC.fieldOf("effect").forGetter(HitEffect::effect),
            Codec.intRange(1, 20 * 60000).fieldOf("duration").forGetter(HitEffect::duration),
            Codec.intRange(1, 256).optionalFieldOf("level", 1).forGetter(HitEffect::level),
            Codec.BOOL.optionalFieldOf("particles", false).forGetter(HitEffect::particles)
    ).apply(builder, HitEffect::new));

    public void apply(LivingEntity entity) {
        // The level is stored starting at 1 but the amplifier starts at 0, so level 1 gives
        // amplifier 0. The effect is never marked ambient.
        entity.addEffect(new MobEffectInstance(this.effect, this.duration, this.level - 1, false, this.particles));
    }
}
