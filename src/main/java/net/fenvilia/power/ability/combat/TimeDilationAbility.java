/*
 * Implements a time-dilation aura ability and the shared static state that applies it to nearby
 * entities. While an instance is enabled, its ticks register or refresh an Aura in ACTIVE; an aura
 * counts only while its owner is alive and was refreshed within the last two game ticks. For
 * living entities, the server pre-tick listener merges auras and temporal fields into Factors
 * (movement, attack, gravity), taking the strongest value of each. It applies them as transient
 * attribute modifiers and caches the applied set in AFFECTED, so unchanged values are skipped.
 * Nonliving entities are slowed by canceling ticks against credit kept in PROJECTILES, or sped up
 * with extra tick calls after their tick. Server stop clears every static map.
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

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.power.AttributeValues;
import net.fenvilia.power.PerceptionState;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ProjectileTimeSteps;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.TemporalHistory;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Configurable time-dilation aura for movement, gravity, mob AI and projectile
 * simulation. Player attack speed uses a separate bounded penalty; attack damage
 * is never changed. Active aura users keep their attack rate, including in other
 * fields. Strongest overlap wins. Gravity and jump velocity scale together to
 * preserve jump height. Living ticks/effects are never canceled. Extra nonliving
 * entity types may be included. Only active auras are tracked; unchanged
 * modifiers are not rewritten.
 */
public final class TimeDilationAbility extends Ability {
    /**
     * Every setting is optional and falls back to its default when absent, and the doubleRange
     * codecs reject out-of-range values. The apply call passes fields in group order, so the group
     * order must match the constructor's parameter order.
     */
    public static final MapCodec<TimeDilationAbility> CODEC =
        RecordCodecBuilder.mapCodec(builder -> builder.group(
            Codec.doubleRange(0.0, 128.0).optionalFieldOf("radius", 70.0).forGetter(ability -> ability.radius),
            Codec.doubleRange(1.0, 100.0).optionalFieldOf("slowdown_factor", 4.0).forGetter(ability -> ability.factor),
            Codec.BOOL.optionalFieldOf("affect_user", true).forGetter(ability -> ability.affectUser),
            Codec.BOOL.optionalFieldOf("affect_gravity", true).forGetter(ability -> ability.gravity),
            Codec.BOOL.optionalFieldOf("affect_user_gravity", true).forGetter(ability -> ability.userGravity),
            Codec.doubleRange(0.0, 1.0).optionalFieldOf("user_slowdown_fraction", 1.0)
                .forGetter(ability -> ability.userSlowdownFraction),
            Codec.doubleRange(0.0, 100.0).optionalFieldOf("max_player_attack_speed_penalty", 0.5)
                .forGetter(ability -> ability.playerAttackPenalty),
            Codec.doubleRange(0.0, 0.99).optionalFieldOf("max_player_attack_slowdown", 0.25)
                .forGetter(ability -> ability.playerAttackSlowdown),
            Codec.BOOL.optionalFieldOf("camera_inertia", false).forGetter(ability -> ability.cameraInertia),
            BuiltInRegistries.ENTITY_TYPE.byNameCodec().listOf().optionalFieldOf("extra_entity_types", List.of())
                .forGetter(ability -> ability.extraTypes),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(builder, TimeDilationAbility::new));
    /**
     * Maps each live ability instance to its aura, weakly keyed. It is a synchronizedMap, so every
     * iteration below runs inside synchronized (ACTIVE); iterating without that lock is not
     * thread-safe.
     */
    private static final Map<AbilityInstance<?>, Aura> ACTIVE =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the factors last applied as modifiers to each living entity. An absent entry means
     * NORMAL. Unlike the other maps it is not synchronized, and only the server-side update path
     * writes it.
     */
    private static final Map<LivingEntity, Factors> AFFECTED = new WeakHashMap<>();
    /**
     * Fractional tick credit per slowed nonliving entity, kept between ticks in the range [0, 1).
     */
    private static final Map<Entity, Double> PROJECTILES =
        Collections.synchronizedMap(new WeakHashMap<>());
    private final double radius;
    private final double factor;
    private final double userSlowdownFraction;
    private final double playerAttackPenalty;
    private final double playerAttackSlowdown;
    private final boolean affectUser;
    private final boolean gravity;
    private final boolean userGravity;
    private final boolean cameraInertia;
    private final List<EntityType<?>> extraTypes;

    public TimeDilationAbility(double radius, double factor, boolean affectUser, boolean gravity,
                                boolean userGravity, double userSlowdownFraction, double playerAttackPenalty,
                                double playerAttackSlowdown, boolean cameraInertia, List<EntityType<?>> extraTypes,
                                AbilityProperties properties, AbilityStateManager state,
                                List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.radius = radius;
        this.factor = factor;
        this.affectUser = affectUser;
        this.gravity = gravity;
        this.userGravity = userGravity;
        this.userSlowdownFraction = userSlowdownFraction;
        this.playerAttackPenalty = playerAttackPenalty;
        this.playerAttackSlowdown = playerAttackSlowdown;
        this.cameraInertia = cameraInertia;
        // List.copyOf gives an immutable copy, so later edits to the decoded list cannot change
        // which types are slowed.
        this.extraTypes = List.copyOf(extraTypes);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.TIME_DILATION.get();
    }

    /**
     * The weak owner reference keeps a stale aura from holding its entity in memory, and settings
     * points back to the ability that supplies radius and factors.
     */
    private static final class Aura {
        final WeakReference<LivingEntity> owner;
        final TimeDilationAbility settings;
        long refreshed;

        Aura(LivingEntity owner, TimeDilationAbility settings) {
            this.owner = new WeakReference<>(owner);
            this.settings = settings;
            refresh(owner);
        }

        void refresh(LivingEntity entity) {
            refreshed = entity.level().getGameTime();
        }

        /**
         * Refreshed at game time 100, the aura stays valid through 102 and lapses at 103. The
         * two-tick slack keeps an aura from blinking out when other entities tick before the
         * owner's ability refresh in the same tick.
         */
        boolean valid() {
            LivingEntity e = owner.get();
            return e != null && !e.isRemoved() && e.isAlive()
                && e.level().getGameTime() - refreshed <= 2L;
        }
    }

    /**
     * computeIfAbsent and refresh run under one lock so a concurrent iteration never sees a
     * half-built entry. An existing aura keeps its original owner and only gets a new timestamp.
     */
    private void refresh(LivingEntity entity, AbilityInstance<?> instance) {
        synchronized (ACTIVE) {
            ACTIVE.computeIfAbsent(instance, key -> new Aura(entity, this)).refresh(entity);
        }
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        refresh(entity, instance);
    }

    /**
     * A disabled instance drops its aura at once rather than waiting out the two-tick validity
     * window.
     */
    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (enabled) refresh(entity, instance);
        else ACTIVE.remove(instance);
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        ACTIVE.remove(instance);
    }

    /**
     * Each value is a slowdown multiplier: 1.0 is normal speed and 4.0 is quarter speed. Record
     * equality drives the change detection in update.
     */
    private record Factors(double movement, double attack, double gravity) {
        static final Factors NORMAL = new Factors(1.0, 1.0, 1.0);
    }

    /**
     * An entity in a stopped field keeps whatever factors were last applied, so its modifiers stay
     * frozen. Otherwise temporal-field factors are the starting point, and gravity starts equal to
     * movement.
     */
    private static Factors factors(LivingEntity entity) {
        if (TemporalFields.stopped(entity)) return AFFECTED.getOrDefault(entity, Factors.NORMAL);
        double movement = TemporalFields.factor(entity);
        double attack = TemporalFields.attackFactor(entity);
        double gravity = movement;
        boolean user = false;
        // Only players get an attack-speed penalty. rawAttack leaves out this class's own attack
        // modifier, so the penalty is measured against the unmodified weapon speed.
        AttributeInstance attackAttribute = entity instanceof Player ? entity.getAttribute(Attributes.ATTACK_SPEED) : null;
        double rawAttack = attackAttribute == null ? 0.0 : AttributeValues.without(
            attackAttribute, Identifier.parse("fenvilia:time_dilation/attack"));
        synchronized (ACTIVE) {
            Iterator<Aura> iterator = ACTIVE.values().iterator();
            while (iterator.hasNext()) {
                Aura aura = iterator.next();
                if (!aura.valid()) {
                    iterator.remove();
                    continue;
                }
                LivingEntity owner = aura.owner.get();
                if (owner.level() != entity.level()) {
                    continue;
                }
                // The owner is marked as the user before the radius check, so the attack cap below
                // applies whenever its aura is valid and in the same level.
                if (owner == entity) user = true;
                TimeDilationAbility settings = aura.settings;
                if (owner.distanceToSqr(entity) > settings.radius * settings.radius) {
                    continue;
                }
                // The caster keeps speed 1 - fraction*(1 - 1/factor). At factor 16 and fraction
                // 0.75, that is 1 - 0.75*0.9375 = 0.296875, giving a factor of about 3.368.
                // Fraction 0 gives 1.0, and fraction 1 gives the full factor.
                double factor = owner == entity
                    ? 1.0 / (1.0 - settings.userSlowdownFraction * (1.0 - 1.0 / settings.factor))
                    : settings.factor;
                if (owner != entity || settings.affectUser) {
                    movement = Math.max(movement, factor);
                    double attackFactor = factor;
                    if (attackAttribute != null) {
                        // The penalty is the smaller of the point cap and the fraction of raw
                        // speed. Raw 4.0 with slowdown 0.25 gives 1.0, capped to 0.5, so the
                        // factor is 4/3.5, about 1.143. Because slowdown is at most 0.99, raw
                        // minus penalty stays positive. A non-positive raw speed yields 1.0.
                        double penalty = Math.min(settings.playerAttackPenalty,
                            Math.max(0.0, rawAttack) * settings.playerAttackSlowdown);
                        attackFactor = rawAttack > 0.0
                            ? Math.min(factor, rawAttack / (rawAttack - penalty))
                            : 1.0;
                    }
                    attack = Math.max(attack, attackFactor);
                }
                // Gravity ignores affectUser and depends only on affect_gravity and, for the
                // caster, affect_user_gravity.
                if (settings.gravity && (owner != entity || settings.userGravity)) {
                    gravity = Math.max(gravity, factor);
                }
            }
        }
        // An active caster's attack factor is capped at 1.0, even inside other fields;
        // movement and gravity slowdown still apply independently.
        attack = user ? Math.min(1.0, attack) : attack;
        // The shared NORMAL instance lets update see "no effect" with a single equals check.
        if (movement == 1.0 && attack == 1.0 && gravity == 1.0) return Factors.NORMAL;
        Factors previous = AFFECTED.get(entity);
        // Reusing the previous instance when all three values match exactly keeps allocation down.
        // update then finds equal records and writes nothing.
        return previous != null && previous.movement == movement && previous.attack == attack
            && previous.gravity == gravity ? previous : new Factors(movement, attack, gravity);
    }

    /** Attack-rate factor for the entity; 1.0 when no aura or field is active. */
    public static double attackFactor(LivingEntity entity) {
        return ACTIVE.isEmpty() && !TemporalFields.hasFields()
            ? 1.0 : factors(entity).attack;
    }

    /** Fuse rate: 0 when locked or stopped, otherwise the field rate capped by the attack slowdown. */
    public static double fuseRate(LivingEntity entity) {
        // A history lock of 2 or more, or a stopped field, freezes the fuse. A clock in (0, 1] is
        // further limited by the attack slowdown: clock 1.0 with attack factor 4 gives 0.25. Other
        // clock values pass through unchanged.
        if (TemporalHistory.lock(entity) < 2 && !TemporalFields.stopped(entity)) {
            double clock = TemporalFields.fuseRate(entity);
            return clock > 0.0 && clock <= 1.0 ? Math.min(clock, 1.0 / attackFactor(entity)) : clock;
        }
        return 0.0;
    }

    /** Strongest camera-inertia factor around the entity; 1.0 for an active caster of such an aura. */
    public static double cameraFactor(LivingEntity entity) {
        // This scan does not prune stale auras; it only skips them. An owner of any valid
        // camera-inertia aura gets 1.0 at once, ignoring fields and other auras.
        double factor = TemporalFields.cameraFactor(entity);
        synchronized (ACTIVE) {
            for (Aura aura : ACTIVE.values()) {
                if (!aura.valid() || !aura.settings.cameraInertia) continue;
                LivingEntity owner = aura.owner.get();
                if (owner.level() != entity.level()) continue;
                if (owner == entity) return 1.0;
                if (owner.distanceToSqr(entity) <= aura.settings.radius * aura.settings.radius) {
                    factor = Math.max(factor, aura.settings.factor);
                }
            }
            return factor;
        }
    }

    /** Compress mob thinking frequency; stopped fields still suspend intelligence. */
    public static boolean aiTickAllowed(LivingEntity entity) {
        if (TemporalFields.stopped(entity)) return false;
        double factor = attackFactor(entity);
        // Adding the entity id staggers which tick each mob thinks on. With factor 4, floor(t/4)
        // changes only once every four ticks, so AI runs one tick in four. A factor of 1.0 or less
        // always allows it.
        long time = entity.level().getGameTime() + entity.getId();
        return factor <= 1.0 || Math.floor(time / factor) != Math.floor((time - 1L) / factor);
    }

    /**
     * The old modifier with the same id is removed first, so repeated calls replace rather than
     * stack it, and an amount of zero leaves none. ADD_MULTIPLIED_TOTAL scales the final value by
     * 1 + amount, so 1/F - 1 divides it by F; F = 4 gives -0.75.
     */
    private static void modifier(LivingEntity e, Holder<Attribute> attribute, String name, double amount) {
        AttributeInstance value = e.getAttribute(attribute);
        if (value == null) return;
        Identifier id = Identifier.fromNamespaceAndPath("fenvilia", "time_dilation/" + name);
        value.removeModifier(id);
        if (amount != 0.0) value.addTransientModifier(new AttributeModifier(id, amount,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void update(LivingEntity entity) {
        // Players get their camera perception updated on every call, even when their factors did
        // not change.
        if (entity instanceof Player) PerceptionState.update(entity, cameraFactor(entity));
        Factors next = factors(entity);
        Factors previous = AFFECTED.getOrDefault(entity, Factors.NORMAL);
        // Equal factors mean the modifiers already on the entity are correct, so nothing is
        // rewritten.
        if (next.equals(previous)) return;
        // Dropping the entry at NORMAL keeps AFFECTED small and ends the containsKey checks in the
        // tick listeners.
        if (next.equals(Factors.NORMAL)) AFFECTED.remove(entity);
        else AFFECTED.put(entity, next);
        if (next.movement != previous.movement) {
            modifier(entity, Attributes.MOVEMENT_SPEED, "movement", 1.0 / next.movement - 1.0);
            modifier(entity, Attributes.FLYING_SPEED, "flight", 1.0 / next.movement - 1.0);
        }
        if (next.attack != previous.attack) {
            modifier(entity, Attributes.ATTACK_SPEED, "attack", 1.0 / next.attack - 1.0);
        }
        if (next.gravity != previous.gravity) {
            // Gravity is scaled by 1/g² and jump by 1/g, so apex height v²/2a stays the same. With
            // g = 2, gravity becomes 0.25x and jump 0.5x, and (v/2)²/(2a/4) equals v²/2a.
            modifier(entity, Attributes.GRAVITY, "gravity",
                1.0 / (next.gravity * next.gravity) - 1.0);
            modifier(entity, Attributes.JUMP_STRENGTH, "jump", 1.0 / next.gravity - 1.0);
            // Mid-air vertical speed is rescaled to the new time scale. Going from gravity factor
            // 1 to 2 halves it, keeping the arc consistent with the new gravity.
            if (!entity.onGround() && !entity.isNoGravity()) {
                Vec3 v = entity.getDeltaMovement();
                DirectedMotionAbility.motion(entity, new Vec3(
                    v.x, v.y * previous.gravity / next.gravity, v.z));
            }
        }
    }

    /**
     * Temporal fields count for any entity, but an aura only slows Projectile instances and the
     * configured extra types. This scan also prunes stale auras.
     */
    private static double projectileFactor(Entity entity) {
        double factor = TemporalFields.factor(entity);
        synchronized (ACTIVE) {
            Iterator<Aura> iterator = ACTIVE.values().iterator();
            while (iterator.hasNext()) {
                Aura aura = iterator.next();
                if (!aura.valid()) {
                    iterator.remove();
                    continue;
                }
                LivingEntity owner = aura.owner.get();
                TimeDilationAbility settings = aura.settings;
                if (owner.level() == entity.level()
                    && (entity instanceof Projectile || settings.extraTypes.contains(entity.getType()))
                    && owner.distanceToSqr(entity) <= settings.radius * settings.radius) {
                    factor = Math.max(factor, settings.factor);
                }
            }
        }
        return factor;
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event) -> {
            Entity entity = event.getEntity();
            if (entity instanceof LivingEntity living) {
                // The AFFECTED check lets an entity be updated once more after the last aura ends,
                // which resets its modifiers to normal.
                if (!entity.level().isClientSide()
                    && (!ACTIVE.isEmpty() || TemporalFields.hasFields() || AFFECTED.containsKey(living))) {
                    update(living);
                }
                // Living entities always return here, so their ticks and effects are never
                // canceled.
                return;
            }
            double factor = !ACTIVE.isEmpty() || TemporalFields.hasFields()
                || TemporalFields.hasSyncedRate(entity) ? projectileFactor(entity) : 1.0;
            // When prepare returns true, the stored credit is discarded and the tick goes ahead
            // unchanged.
            if (ProjectileTimeSteps.prepare(entity, factor)) {
                PROJECTILES.remove(entity);
                return;
            }
            if (factor <= 1.0) {
                PROJECTILES.remove(entity);
                return;
            }
            // At factor 4 each tick adds 0.25: ticks one to three are canceled, and the fourth
            // reaches 1.0, runs, and leaves 0. The 1e-9 tolerance lets sums such as three thirds
            // count as a full tick despite rounding.
            double credit = PROJECTILES.getOrDefault(entity, 0.0) + 1.0 / factor;
            if (credit + 1.0E-9 >= 1.0) {
                PROJECTILES.put(entity, Math.max(0.0, credit - 1.0));
            } else {
                PROJECTILES.put(entity, credit);
                // Copying the current position into the old one leaves a canceled tick with no
                // leftover interpolation movement.
                entity.setOldPosAndRot();
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            // Players are updated again after their own tick, so changes made during that tick
            // take effect before the next one.
            if (event.getEntity() instanceof Player player && !player.level().isClientSide()
                && (!ACTIVE.isEmpty() || TemporalFields.hasFields() || AFFECTED.containsKey(player)))
                update(player);
            Entity entity = event.getEntity();
            // Entities that ProjectileTimeSteps reports active are skipped here.
            if (entity instanceof LivingEntity || ProjectileTimeSteps.active(entity)) return;
            double factor = projectileFactor(entity);
            // Only factors between 0 and 1 speed an entity up. Factor 0.25 rounds to 4, giving
            // three extra ticks, and the loop stops early if the entity is removed.
            if (factor <= 0.0 || factor >= 1.0) return;
            for (int i = 1; i < (int) Math.round(1.0 / factor) && !entity.isRemoved(); i++) entity.tick();
        });
        // Clearing on server stop keeps auras, cached factors and credit from carrying into the
        // next server session in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            ACTIVE.clear();
            AFFECTED.clear();
            PROJECTILES.clear();
            ProjectileTimeSteps.clear();
        });
    }

    public static final class Serializer
        extends FenviliaAbilitySerializer<TimeDilationAbility> {
        @Override
        public MapCodec<TimeDilationAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, TimeDilationAbility> builder,
                                     HolderLookup.Provider registries) {
            // Same summary as the class comment, shown in generated documentation.
            builder.setDescription("Configurable time-dilation aura for movement, gravity, mob AI and projectile simulation. Player attack speed uses a separate bounded penalty; attack damage is never changed. Active aura users keep their attack rate, including in other fields. Strongest overlap wins. Gravity and jump velocity scale together to preserve jump height. Living ticks/effects are never canceled. Extra nonliving entity types may be included. Only active auras are tracked; unchanged modifiers are not rewritten.");
            // The documented defaults must be kept in line with the codec's optionalFieldOf
            // defaults by hand.
            builder.addOptional("radius", SettingType.doubleRange(0.0, 128.0),
                "Aura radius in blocks.", 70);
            builder.addOptional("slowdown_factor", SettingType.doubleRange(1.0, 100.0),
                "2 means half speed; strongest overlapping factor wins.", 4);
            builder.addOptional("affect_user", SettingType.simple("Boolean"),
                "Include caster movement. Active aura users are exempt only from attack slowdown.", true);
            builder.addOptional("affect_gravity", SettingType.simple("Boolean"),
                "Scale living gravity and jump velocity together, preserving jump height.", true);
            builder.addOptional("affect_user_gravity", SettingType.simple("Boolean"),
                "Include caster gravity when affect_gravity is enabled.", true);
            // The quoted percentage matches the caster formula in factors: 1 - 0.75*(1 - 1/16) =
            // 0.296875.
            builder.addOptional("user_slowdown_fraction", SettingType.doubleRange(0.0, 1.0),
                "Fraction of the speed reduction applied to the caster. At factor 16, 0.75 retains 29.6875% caster speed; only used for enabled caster movement/gravity channels.", 1);
            builder.addOptional("max_player_attack_speed_penalty", SettingType.doubleRange(0.0, 100.0),
                "Maximum reduction of other players' final attack_speed, in attribute points. Attack damage is never changed.", 0.5);
            builder.addOptional("max_player_attack_slowdown", SettingType.doubleRange(0.0, 0.99),
                "Also limit player attack-speed reduction to this fraction of normal weapon speed. Active aura casters remain exempt.", 0.25);
            builder.addOptional("camera_inertia", SettingType.simple("Boolean"),
                "Enable native cinematic mouse smoothing for affected players, never an active caster of a camera-inertia aura. Does not edit client options.", false);
            builder.addOptional("extra_entity_types", SettingType.list(TYPE_IDENTIFIER),
                "Additional nonliving types to simulate at the reduced rate. Projectiles are always included.", List.of());
        }
    }
}
