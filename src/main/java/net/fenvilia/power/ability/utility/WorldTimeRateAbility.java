/*
 * Adds or withdraws this instance's entry in WorldTimeRates on every tick. Each enabled tick
 * passes the configured rate, priority and optional clock, keyed by the ability instance. A
 * disabled tick or the last tick removes the entry. Resolving overlapping entries is left to
 * WorldTimeRates.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.WorldTimeRates;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Overlays a range-checked rate on the native world clock while enabled; the rate is
 * withdrawn when the ability is disabled or stops ticking.
 */
public final class WorldTimeRateAbility extends Ability {
    /**
     * Decoding fails when rate lies outside -1000..1000 or priority outside 0..1000. Priority
     * defaults to 0, and clock may be absent.
     */
    public static final MapCodec<WorldTimeRateAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(-1000.0F, 1000.0F).fieldOf("rate").forGetter(a -> a.rate),
            Codec.intRange(0, 1000).optionalFieldOf("priority", 0).forGetter(a -> a.priority),
            Identifier.CODEC.optionalFieldOf("clock").forGetter(a -> a.clock),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, WorldTimeRateAbility::new));
    /**
     * An empty clock is passed to WorldTimeRates unchanged.
     */
    private final float rate; private final int priority; private final Optional<Identifier> clock;

    public WorldTimeRateAbility(float rate, int priority, Optional<Identifier> clock,
                                AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e); this.rate = rate; this.priority = priority; this.clock = clock;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.WORLD_TIME_RATE.get(); }
    @Override public boolean tick(LivingEntity owner, AbilityInstance<?> instance, boolean enabled) {
        // The update runs on every enabled tick, keyed by instance. A disabled tick removes the
        // entry even though ticking goes on, so the rate stops applying straight away. The method
        // always returns true.
        if (enabled) WorldTimeRates.update(owner, instance, rate, priority, clock); else WorldTimeRates.remove(instance);
        return true;
    }
    /**
     * Removes the entry again when ticking ends, for the case where no disabled tick came first.
     */
    @Override public void lastTick(LivingEntity owner, AbilityInstance<?> instance) { WorldTimeRates.remove(instance); }

    public static final class Serializer extends FenviliaAbilitySerializer<WorldTimeRateAbility> {
        @Override public MapCodec<WorldTimeRateAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, WorldTimeRateAbility> b, HolderLookup.Provider p) {
            b.add("rate", SettingType.simple("Number"), "Multiplier applied to the in-game time rate.");
            b.addOptional("priority", SettingType.simple("Integer"), "Priority used when time-rate abilities overlap.");
            b.addOptional("clock", SettingType.simple("Identifier"), "World clock affected by the time-rate modifier.");
            b.setDescription("Overlays a signed multiplier on the native dimension/default or explicit world clock. Zero pauses, negative rewinds. Highest priority wins; equal-priority strongest absolute rate wins without stacking. Native pause and base rate are preserved. Never modifies game-time timers or entity/block speed. Controlled by fenvilia:time_abilities_affect_world_time.");
        }
    }
}
