/*
 * Fires missiles from a suit ability, with every setting read through a codec that applies ranges
 * and defaults. tick runs on the server only and, per ability instance, processes each value of
 * ArcReactor.now() once, keeping launch state in a Pending record stored by instance. In wrist
 * mode a launch happens once each time the firing conditions become true; otherwise the conditions
 * must hold for the launch delay before one launch, and releasing them resets the count. lastTick
 * discards the instance's state.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MissileAbility extends Ability {
    /**
     * Missing fields take the defaults shown, e.g. no damage entry gives 25; values outside a
     * range fail to decode.
     */
    public static final MapCodec<MissileAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("wrist", false).forGetter(a -> a.wrist),
            Codec.floatRange(0.0F, 1000.0F).optionalFieldOf("damage", 25.0F).forGetter(a -> a.damage),
            Codec.floatRange(0.01F, 16.0F).optionalFieldOf("destruction_radius", 3.0F).forGetter(a -> a.radius),
            Codec.floatRange(0.01F, 32.0F).optionalFieldOf("damage_radius", 4.0F).forGetter(a -> a.damageRadius),
            Codec.floatRange(0.0F, 1000.0F).optionalFieldOf("hardness", 3.0F).forGetter(a -> a.hardness),
            Codec.doubleRange(0.1D, 10.0D).optionalFieldOf("speed", 3.0D).forGetter(a -> a.speed),
            Codec.intRange(1, 100).optionalFieldOf("launch_delay", 20).forGetter(a -> a.delay),
            Codec.intRange(0, 24000).optionalFieldOf("cooldown", 300).forGetter(a -> a.cooldown),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(i, MissileAbility::new));

    // Per-instance launch state, so each tick is processed only once
    private static final class Pending {
        /**
         * Starts at Long.MIN_VALUE so the first processed tick never matches.
         */
        long tick = Long.MIN_VALUE;
        /**
         * Time the current firing run started, the base for the launch delay.
         */
        long start;
        /**
         * Whether the firing conditions held on the last processed tick.
         */
        boolean active;
        /**
         * Set after a launch so one trigger run fires at most once.
         */
        boolean launched;
    }

    private final boolean wrist;
    private final float damage;
    private final float radius;
    private final float damageRadius;
    private final float hardness;
    private final double speed;
    private final int delay;
    private final int cooldown;
    /**
     * Weak keys let state for discarded ability instances be dropped.
     */
    private final Map<AbilityInstance<?>, Pending> pending = new WeakHashMap<>();

    public MissileAbility(boolean wrist, float damage, float radius, float damageRadius, float hardness,
                          double speed, int delay, int cooldown, AbilityProperties properties,
                          AbilityStateManager stateManager, List<EnergyBarUsage> energy) {
        super(properties, stateManager, energy);
        this.wrist = wrist;
        this.damage = damage;
        this.radius = radius;
        this.damageRadius = damageRadius;
        this.hardness = hardness;
        this.speed = speed;
        this.delay = delay;
        this.cooldown = cooldown;
    }

    /**
     * Looks up a related ability in the same power by key; a missing one counts as disabled.
     */
    private boolean enabled(AbilityInstance<?> instance, String key) {
        var related = AbilityLookup.get(instance.getPowerInstance(), key);
        return related != null && related.isEnabled();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Client calls do nothing and report true.
        if (entity.level().isClientSide()) return true;
        var data = pending.computeIfAbsent(instance, ignored -> new Pending());
        var now = ArcReactor.now();
        // A second call with the same time value returns at once, so one tick cannot launch twice.
        if (data.tick == now) return true;
        data.tick = now;

        if (wrist) {
            // The bunker mode picks both the mode name and the prefix of the open and fire
            // abilities it checks.
            var bunker = WeaponModes.selected(entity, "bunker");
            var prefix = WristMissiles.prefix(bunker);
            var firing = enabled && WeaponModes.selected(entity, bunker ? "bunker" : "missile") &&
                    WristMissiles.available(entity, bunker) && enabled(instance, prefix + "open") &&
                    enabled(instance, prefix + "fire");
            // Edge triggered: launched stays true while firing holds and resets once it stops, so
            // each new run fires once.
            if (!firing) {
                data.launched = false;
            } else if (!data.launched) {
                data.launched = true;
                WristMissiles.launch(entity, bunker);
            }
            return true;
        }

        var selected = enabled(instance, "missiles");
        // Needs the missiles, missile_aim and missile_fire abilities enabled and the entity not
        // frozen, item-blocked or action-blocked.
        var firing = enabled && selected && enabled(instance, "missile_aim") && enabled(instance, "missile_fire") &&
                !entity.hasEffect(SerumEffects.FROZEN) && !StasisControl.itemsBlocked(entity) &&
                !PreventActionsAbility.blocked(entity);
        // Dropping any condition resets the run, so a trigger released before the delay never
        // launches.
        if (!firing) {
            data.active = false;
            data.launched = false;
            return true;
        }
        if (!data.active) {
            data.active = true;
            data.start = now;
            data.launched = false;
        }
        // Example: delay 20 and firing from time 100 launches at 120; if firing stops at 110, a
        // new run restarts the count.
        if (!data.launched && now - data.start >= delay) {
            data.launched = true;
            // Damage, radii and hardness travel together in one Spec, while speed and cooldown go
            // to the launcher separately.
            MissileSystems.launch(entity, new MissileBlasts.Spec(damage, radius, damageRadius, hardness), speed, cooldown);
        }
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Removes the state so a later activation starts fresh.
        pending.remove(instance);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SUIT_MISSILE.get();
    }

    /**
     * Exposes CODEC and documents each setting with its default.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<MissileAbility> {
        @Override public MapCodec<MissileAbility> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, MissileAbility> b, HolderLookup.Provider r) {
            b.setDescription("Reads native missiles/missile_aim/missile_fire controls. Cancellable delayed physical launcher; spends one nested missile and starts cooldown only when the projectile is actually spawned. Uses physical ammunition without a suit RF requirement.");
            b.addOptional("wrist", TYPE_BOOLEAN, "Use the Mark II physical gauntlet, staged native aim/open gates and sticky missile profile.", false);
            b.addOptional("damage", SettingType.simple("Number"), "Maximum explosion damage; no separate direct hit.", 25);
            b.addOptional("destruction_radius", SettingType.simple("Number"), "Fenvilia terrain radius in blocks.", 3);
            b.addOptional("damage_radius", SettingType.simple("Number"), "Entity damage radius; cover and falloff apply, including the shooter.", 4);
            b.addOptional("hardness", SettingType.simple("Number"), "Maximum block hardness accepted by shared destruction.", 3);
            b.addOptional("speed", SettingType.simple("Number"), "Unguided blocks per tick.", 3);
            b.addOptional("launch_delay", SettingType.simple("Integer"), "Ticks between trigger and launch.", 20);
            b.addOptional("cooldown", SettingType.simple("Integer"), "Ticks after actual launch.", 300);
        }
    }
}
