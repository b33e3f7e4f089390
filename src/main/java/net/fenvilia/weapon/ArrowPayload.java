/*
 * Immutable description of what an arrow carries on hit, decoded from data in which every field is
 * optional and has a default. The codec bounds the numeric fields and accepts only fixed lists of
 * detonation modes and payload kinds, failing the decode on anything else. remote and impact
 * report a detonation only when power is positive.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

/** Data payload of an arrow; unknown detonation modes and payload kinds fail to decode. */
public record ArrowPayload(double damageMultiplier, String detonation, float power, String kind,
        int duration, boolean bypassResistance, int projectiles, ShockStyle shockVisual) {
    /**
     * Fills the remaining fields with the same defaults the codec uses when they are absent.
     */
    public ArrowPayload(double damageMultiplier, String detonation, float power) {
        this(damageMultiplier, detonation, power, "blast", 0, false, 1, ShockStyle.DEFAULT);
    }
    /**
     * Mode none with power 0, so neither remote nor impact returns true.
     */
    public static final ArrowPayload NONE = new ArrowPayload(1.0, "none", 0);

    /**
     * Duration is limited to 0..12000 and projectiles to 1..3, and damage_multiplier to 0.1..100;
     * out-of-range numbers fail the decode instead of being clamped.
     */
    public static final Codec<ArrowPayload> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(0.1, 100.0).optionalFieldOf("damage_multiplier", 1.0).forGetter(ArrowPayload::damageMultiplier),
            Codec.STRING.validate(name -> Set.of("none", "remote", "impact").contains(name)
                    ? DataResult.success(name)
                    : DataResult.error(() -> "Unknown arrow detonation mode"))
                .optionalFieldOf("detonation", "none").forGetter(ArrowPayload::detonation),
            Codec.floatRange(0.0F, 8.0F).optionalFieldOf("power", 0.0F).forGetter(ArrowPayload::power),
            Codec.STRING.validate(name -> Set.of("blast", "fire", "poison", "freeze", "emp", "shock", "injection", "concussive", "sonic", "grapple").contains(name)
                    ? DataResult.success(name)
                    : DataResult.error(() -> "Unknown arrow payload"))
                .optionalFieldOf("kind", "blast").forGetter(ArrowPayload::kind),
            Codec.intRange(0, 20 * 60 * 10).optionalFieldOf("duration", 0).forGetter(ArrowPayload::duration),
            Codec.BOOL.optionalFieldOf("bypass_basic_resistance", false).forGetter(ArrowPayload::bypassResistance),
            Codec.intRange(1, 3).optionalFieldOf("projectiles", 1).forGetter(ArrowPayload::projectiles),
            ShockStyle.CODEC.optionalFieldOf("shock_visual", ShockStyle.DEFAULT).forGetter(ArrowPayload::shockVisual)
    ).apply(i, ArrowPayload::new));

    /**
     * A remote or impact mode with zero power still counts as no detonation.
     */
    public boolean remote() { return detonation.equals("remote") && power > 0; }
    public boolean impact() { return detonation.equals("impact") && power > 0; }
}
