// Stand-in for Minecraft's MobEffectInstance: only the members Fenvilia uses.
package net.minecraft.world.effect;

public class MobEffectInstance {
    /** The duration of an effect that never runs out. */
    public static final int INFINITE_DURATION = -1;

    /** Saves an effect instance by the effect's id, its amplifier and duration and how it shows. */
    public static final com.mojang.serialization.Codec<MobEffectInstance> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            MobEffect.CODEC.fieldOf("id").forGetter(MobEffectInstance::getEffect),
            com.mojang.serialization.Codec.INT.optionalFieldOf("duration", 0).forGetter(MobEffectInstance::getDuration),
            com.mojang.serialization.Codec.INT.optionalFieldOf("amplifier", 0).forGetter(MobEffectInstance::getAmplifier),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("ambient", false).forGetter(MobEffectInstance::isAmbient),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_particles", true).forGetter(MobEffectInstance::isVisible),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_icon", true).forGetter(MobEffectInstance::showIcon)
    ).apply(i, MobEffectInstance::new));

    private final net.minecraft.core.Holder<MobEffect> effect;

    private int duration;

    private int amplifier;

    private boolean ambient;

    private boolean visible;

    private boolean showIcon;

    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    /**
     * Merges another instance of the same effect into this one: a stronger amplifier, or the same
     * amplifier with a longer duration, is taken over together with how the effect shows. Returns
     * whether anything changed.
     */
    public boolean update(MobEffectInstance other) {
        // Here an infinite duration (-1) counts as the shortest, and a weaker but longer effect is
        // dropped; Minecraft treats infinite as the longest and keeps the weaker one hidden
        // underneath.
        if (other.amplifier < amplifier || other.amplifier == amplifier && other.duration <= duration) return false;
        amplifier = other.amplifier;
        duration = other.duration;
        ambient = other.ambient;
        visible = other.visible;
        showIcon = other.showIcon;
        return true;
    }

    public net.minecraft.core.Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    /**
     * One server tick of the effect on {@code entity}: it acts when its effect says so this tick
     * and counts down (an effect of duration -1 never runs out). False once it has run out, or when
     * its tick asks for its removal.
     */
    public boolean tickServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity entity) {
        if (duration == 0) return false;
        // For an infinite effect this passes -1 as the duration; Minecraft passes the entity's
        // tick count instead.
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(level, entity, amplifier)) return false;
        if (duration > 0) duration--;
        return duration != 0;
    }

    public boolean is(net.minecraft.core.Holder<MobEffect> effect) {
        return this.effect.equals(effect);
    }

}
