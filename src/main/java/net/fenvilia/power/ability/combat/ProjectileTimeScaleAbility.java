/*
 * Slows the ticking of non-living entities near entities that hold an active aura. tick stores a
 * fresh Aura snapshot under each enabled ability instance in a shared static map, and disabling or
 * lastTick removes it. A global pre-tick listener asks tickIntervalAt for each non-living entity.
 * tickIntervalAt prunes stale auras and returns the largest interval covering that entity; the
 * listener then cancels every tick that is off that interval. registerEvents must run once to
 * install the listener and the clearing of the map on server stop.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Aura that slows the ticking of nearby projectiles and selected entity types. */
public final class ProjectileTimeScaleAbility extends Ability {
    /**
     * Radius is limited to 0 through 128 and defaults to 30; tick_interval is limited to 1 through
     * 20, where 1 means no slowdown because every tick lands on the interval.
     */
    public static final MapCodec<ProjectileTimeScaleAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0.0D, 128.0D).optionalFieldOf("radius", 30.0D).forGetter(a -> a.radius),
            Codec.intRange(1, 20).optionalFieldOf("tick_interval", 5).forGetter(a -> a.interval),
            BuiltInRegistries.ENTITY_TYPE.byNameCodec().listOf().optionalFieldOf("extra_entity_types", List.of()).forGetter(a -> a.extraTypes),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ProjectileTimeScaleAbility::new));

    /**
     * The owner is held weakly so the map does not keep it alive; refreshed is the game time of
     * the last enabled tick.
     */
    private record Aura(WeakReference<LivingEntity> owner, double radius, int interval, long refreshed,
                        List<EntityType<?>> extraTypes) {}

    /**
     * Weak keys let entries vanish once an ability instance is no longer referenced. The
     * synchronized wrapper guards single calls, and iteration locks the map itself, as the wrapper
     * requires.
     */
    private static final Map<AbilityInstance<?>, Aura> ACTIVE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final double radius;
    private final int interval;
    private final List<EntityType<?>> extraTypes;

    public ProjectileTimeScaleAbility(double radius, int interval,
            List<EntityType<?>> extraTypes, AbilityProperties p, AbilityStateManager s,
            List<EnergyBarUsage> u) {
        super(p, s, u);
        this.radius = radius;
        this.interval = interval;
        this.extraTypes = List.copyOf(extraTypes);
    }

    @Override public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.PROJECTILE_TIME_SCALE.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Each enabled tick replaces the snapshot with a new refresh time. If ticks stop without
        // lastTick, the aura is dropped by the staleness check within a few ticks.
        if (enabled) ACTIVE.put(instance, new Aura(new WeakReference<>(entity), radius, interval,
                entity.level().getGameTime(), extraTypes));
        else ACTIVE.remove(instance);
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        ACTIVE.remove(instance);
    }

    public static int tickIntervalAt(Entity projectile) {
        // Living entities are never slowed.
        if (projectile instanceof LivingEntity) return 1;
        // 1 is normal speed and the floor for the result.
        int result = 1;
        synchronized (ACTIVE) {
            Iterator<Map.Entry<AbilityInstance<?>, Aura>> iterator = ACTIVE.entrySet().iterator();
            while (iterator.hasNext()) {
                Aura s = iterator.next().getValue(); LivingEntity owner = s.owner.get();
                // Stale entries are removed while scanning. Example: refreshed at 100, the aura
                // still counts at 102 but is removed at 103, since 3 > 2.
                if (owner == null || owner.isRemoved() || !owner.isAlive()
                        || owner.level().getGameTime() - s.refreshed > 2L) { iterator.remove(); continue; }
                // Covers projectiles or listed types in the owner's level within the radius.
                // Overlapping auras of 5 and 10 yield 10, the slowest.
                if ((projectile instanceof Projectile || s.extraTypes.contains(projectile.getType()))
                        && owner.level() == projectile.level()
                        && owner.distanceToSqr(projectile) <= s.radius * s.radius)
                    result = Math.max(result, s.interval);
            }
        }
        return result;
    }

    /** Registers the entity tick and server stop listeners. */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event) -> {
            Entity entity = event.getEntity();
            // Cheap exit when no aura exists; living entities skip the lookup entirely.
            if (ACTIVE.isEmpty() || entity instanceof LivingEntity) return;
            // Example with interval 5 and entity id 3: at game time 102, (102+3) mod 5 = 0, so the
            // tick runs; at 100 it is canceled. The id offset staggers entities across ticks, and
            // floorMod keeps the result non-negative.
            int interval = tickIntervalAt(entity);
            // Cancel off-interval ticks, holding the entity at its previous position.
            if (Math.floorMod(entity.level().getGameTime() + entity.getId(), interval) != 0) {
                // Copying the current position into the previous-position fields makes rendering
                // between ticks show no movement during a skipped tick.
                entity.setOldPosAndRot();
                event.setCanceled(true);
            }
        });
        // Clears the auras when the server stops, so none outlive it.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ACTIVE.clear());
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ProjectileTimeScaleAbility> {
        @Override public MapCodec<ProjectileTimeScaleAbility> codec() { return ProjectileTimeScaleAbility.CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, ProjectileTimeScaleAbility> b,
                HolderLookup.Provider r) {
            b.addOptional("radius", SettingType.simple("Number"), "Effect radius in blocks.");
            b.addOptional("tick_interval", SettingType.simple("Integer"), "Number of ticks between allowed projectile updates.");
            b.addOptional("extra_entity_types", SettingType.simple("List"), "Additional entity types affected by projectile time scaling.");
            b.setDescription("Projectile simulation aura on client and server. extra_entity_types optionally adds non-living entity IDs (e.g. minecraft:tnt, minecraft:falling_block, minecraft:item). tick_interval 5 runs one simulation tick per five world ticks (20% speed), including fuse/age/gravity. Living entities and block ticks are never canceled. Momentum is preserved; strongest overlapping aura wins. Only active auras are cached; no world entity scans.");
        }
    }
}
