/*
 * Implements a melee ability that turns an actor's attack strength into a temporary damage bonus,
 * block destruction, tiered particle and sound feedback, and a launch of the struck target. begin
 * checks whether the actor may swing, limits block and air swings per hand per tick, and spends
 * stamina. It then returns a Strike, which makes itself the thread's current strike; bonus(actor)
 * reads that scoped value. A damage listener marks the current strike as having hit. Closing the
 * Strike restores the previous one and, after a hit, plays feedback and hands the target to
 * KineticLaunch. Block swings come through request or nonEntitySwing and carve a sphere and then a
 * cone through BlockDestruction.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.entity.PalladiumAttributes;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Ability objects only hold decoded configuration; per-swing state lives in the static CURRENT and
 * ATTEMPTS fields.
 */
public final class KineticStrikeAbility extends Ability {
    public record Settings(float bonusMultiplier, float minBonus, float maxBonus, int stamina, float hardnessMultiplier,
                           float launchMultiplier, float budgetMultiplier, float collisionFraction, float maxRadius,
                           int duration, float groundDrag, int maxBlocks, float craterScale) {
        /**
         * Each value matches the default of the same field in CODEC, so an absent "settings"
         * object and an empty one decode alike.
         */
        public static final Settings DEFAULT = new Settings(.5f, 3, 15, 15, .5f, .6f, 1, .25f, 3, 40, .96f, 256, .05f);

        /**
         * Two JSON keys differ from the component names: "penetration_multiplier" fills
         * budgetMultiplier and "collision_damage_fraction" fills collisionFraction; out-of-range
         * values fail decoding.
         */
        public static final Codec<Settings> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0, 100).optionalFieldOf("bonus_multiplier", .5f).forGetter(Settings::bonusMultiplier),
                Codec.floatRange(0, 1000).optionalFieldOf("min_bonus", 3f).forGetter(Settings::minBonus),
                Codec.floatRange(0, 1000).optionalFieldOf("max_bonus", 15f).forGetter(Settings::maxBonus),
                Codec.intRange(0, 100000).optionalFieldOf("stamina", 15).forGetter(Settings::stamina),
                Codec.floatRange(0, 100).optionalFieldOf("hardness_multiplier", .5f)
                        .forGetter(Settings::hardnessMultiplier),
                Codec.floatRange(0, 16).optionalFieldOf("launch_multiplier", .6f).forGetter(Settings::launchMultiplier),
                Codec.floatRange(0, 100).optionalFieldOf("penetration_multiplier", 1f)
                        .forGetter(Settings::budgetMultiplier),
                Codec.floatRange(0, 10).optionalFieldOf("collision_damage_fraction", .25f)
                        .forGetter(Settings::collisionFraction),
                Codec.floatRange(0, 8).optionalFieldOf("max_radius", 3f).forGetter(Settings::maxRadius),
                Codec.intRange(1, 200).optionalFieldOf("duration_ticks", 40).forGetter(Settings::duration),
                Codec.floatRange(.01f, .999f).optionalFieldOf("ground_drag", .96f).forGetter(Settings::groundDrag),
                Codec.intRange(1, 4096).optionalFieldOf("max_blocks_per_tick", 256).forGetter(Settings::maxBlocks),
                Codec.floatRange(0, 1).optionalFieldOf("crater_scale", .05f).forGetter(Settings::craterScale)
        ).apply(i, Settings::new));

        /**
         * Math.clamp throws when its lower bound exceeds its upper bound, so the lower bound is
         * capped at maxBonus. With the defaults, strength 10 gives 5, strength 2 gives 1 raised to
         * 3, and strength 40 gives 20 capped to 15.
         */
        public float bonus(float strength) { return Math.clamp(strength * bonusMultiplier, Math.min(minBonus, maxBonus), maxBonus); }
        /**
         * With the defaults, force 20 gives 1.0, force 4 gives 0.2 raised to the 0.35 floor, and
         * force 100 gives 5 capped at 3.
         */
        public float radius(float force) {
            return Math.min(maxRadius, Math.max(.35f, force * craterScale));
        }
    }

    /**
     * threshold is compared against a strike's force; particle is looked up in the particle
     * registry; a volume of 0 silences the tier.
     */
    public record Tier(float threshold, Identifier particle, float volume, float pitch) {
        public static final Codec<Tier> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0, 1_000_000).fieldOf("threshold").forGetter(Tier::threshold),
                Identifier.CODEC.fieldOf("particle").forGetter(Tier::particle),
                Codec.floatRange(0, 16).optionalFieldOf("volume", 0f).forGetter(Tier::volume),
                Codec.floatRange(.01f, 4).optionalFieldOf("pitch", 1f).forGetter(Tier::pitch)
        ).apply(i, Tier::new));
    }

    /**
     * Without "tiers" there is no tier feedback at all, and without "sound" no tier ever plays a
     * sound.
     */
    public static final MapCodec<KineticStrikeAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Settings.CODEC.optionalFieldOf("settings", Settings.DEFAULT).forGetter(a -> a.settings),
            Tier.CODEC.listOf().optionalFieldOf("tiers", List.of()).forGetter(a -> a.tiers),
            Identifier.CODEC.optionalFieldOf("sound").forGetter(a -> a.sound),
            Codec.STRING.optionalFieldOf("progression", "").forGetter(a -> a.progression),
            DestructionPolicy.CODEC.optionalFieldOf("policy", new DestructionPolicy(false, true, 256, .15f))
                    .forGetter(a -> a.policy),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, KineticStrikeAbility::new));

    public final Settings settings;
    public final DestructionPolicy policy;
    private final List<Tier> tiers; private final Optional<Identifier> sound; private final String progression;

    public KineticStrikeAbility(Settings settings, List<Tier> tiers, Optional<Identifier> sound, String progression,
                                DestructionPolicy policy, AbilityProperties properties, AbilityStateManager state,
                                List<EnergyBarUsage> energy) {
        super(properties, state, energy); this.settings = settings;
        // Sorting ascending lets feedback treat the last tier it reaches as the strongest one.
        this.tiers = tiers.stream().sorted(Comparator.comparingDouble(Tier::threshold)).toList();
        this.sound = sound; this.progression = progression; this.policy = policy;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.KINETIC_STRIKE.get(); }

    /**
     * Returns the first instance that is enabled and whose enabling handler accepts the actor, or
     * null when none qualifies.
     */
    public static AbilityInstance<KineticStrikeAbility> active(LivingEntity actor) {
        for (var instance : AbilityLookup.instances(actor, KineticStrikeAbility.class))
            if (instance.isEnabled() && instance.getAbility().getStateManager().getEnablingHandler()
                    .check(actor, instance, DataContext.forAbility(actor, instance))) return instance;
        return null;
    }

    /**
     * Identity comparison means a strike in progress for one entity never leaks its bonus into
     * another entity's damage on the same thread.
     */
    public static double bonus(LivingEntity actor) {
        Strike current = CURRENT.get();
        return current != null && current.actor == actor ? current.bonus : 0.0;
    }

    /**
     * Sums the attack damage attribute and Palladium punch damage; a NaN or infinite total becomes
     * 0, and a negative one is clamped to 0.
     */
    public static float strength(LivingEntity actor) {
        double raw = actor.getAttributeValue(Attributes.ATTACK_DAMAGE);
        raw += PalladiumAttributes.getPunchDamage(actor);
        return Double.isFinite(raw) ? (float) Math.clamp(raw, 0, 1_000_000) : 0;
    }

    public static Strike begin(LivingEntity actor, Entity target) {
        // && binds tighter than ||, so the weapon clause rejects only when a weapon is held in the
        // main hand and is also being aimed.
        if (actor.level().isClientSide() || !actor.isAlive() || PreventActionsAbility.blocked(actor)
                || actor instanceof Player player && player.isSpectator() || WeaponService.weapon(
                actor.getMainHandItem()).isPresent() && WeaponService.isAiming(actor))
            return null;
        var instance = active(actor); if (instance == null) return null;
        // Non-players and players without a hand context use slot 2, and slot -2 maps to 3; any
        // other slot is kept and only range-checked below.
        int swing = 2; if (actor instanceof Player player) {
            var hand = HandContext.of(player); if (hand != null) swing = hand.slot == -2 ? 3 : hand.slot;
        }
        var ability = instance.getAbility();
        // Players whose stamina attachment is negative get no strike, so no stamina is spent.
        if (actor instanceof Player && ((Integer) PlayerAttachments.get(actor, "fenvilia:stamina")) < 0) return null;
        // Throttling applies only to swings without an entity target; entity hits are never
        // limited here.
        if (target == null) {
            // one swing attempt per hand per game tick
            long now = actor.level().getGameTime(); var attempts = ATTEMPTS.computeIfAbsent(actor,
                    ignored -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE});
            // The Long.MIN_VALUE start values let the first swing of each slot pass, and a slot
            // outside 0 to 3 is always rejected.
            if (swing < 0 || swing > 3 || attempts[swing] == now) return null; attempts[swing] = now;
        }
        float raw = strength(actor);
        // Non-players always swing at full charge.
        float charge = actor instanceof Player player ? player.getAttackStrengthScale(.5f) : 1f;
        // Squaring punishes early swings: scale 1 gives 1.0, scale 0.5 gives 0.2 + 0.8 * 0.25 =
        // 0.4, and scale 0 still gives 0.2.
        charge = .2f + .8f * charge * charge;
        // Stamina is spent only after every rejection check has passed, so a rejected swing costs
        // nothing.
        if (actor instanceof Player) StaminaAccounting.spend(actor, ability.settings.stamina, ability.progression);
        // Constructing the Strike installs it as current, so the caller must close it, as the
        // try-with-resources blocks below do.
        return new Strike(actor, target, ability, raw, charge);
    }

    /**
     * Strikes nest: each one remembers the strike it replaced, and close puts that one back.
     */
    public static final class Strike implements AutoCloseable {
        public final LivingEntity actor; public final Entity target; public final KineticStrikeAbility ability;
        /**
         * force is raw scaled by charge, for example 10 * 0.4 = 4, while bonus is computed from
         * raw alone and ignores charge.
         */
        public final float raw, charge, force, bonus; public final Vec3 direction; private final Strike previous;
        /**
         * Set by the LivingDamageEvent.Pre listener in registerEvents when this strike's target
         * takes damage from the actor.
         */
        private boolean hit;
        Strike(LivingEntity actor, Entity target, KineticStrikeAbility ability, float raw, float charge) {
            this.actor = actor; this.target = target; this.ability = ability; this.raw = raw; this.charge = charge;
            this.force = raw * charge; this.bonus = ability.settings.bonus(raw); this.direction = actor.getLookAngle().normalize();
            // previous must be read before CURRENT is overwritten, or close could not restore it.
            this.previous = CURRENT.get(); CURRENT.set(this);
        }

        @Override public void close() {
            // Restoring first means bonus no longer reports this strike's value while feedback and
            // the launch run.
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
            if (hit && target != null && actor.level() instanceof ServerLevel level) {
                ability.feedback(level, target.getBoundingBox().getCenter(), force);
                // A target killed by the hit still gets feedback but is not launched.
                if (target instanceof LivingEntity living && living.isAlive())
                    KineticLaunch.launch(actor, living, ability, force, direction);
            }
        }

        public void block(BlockHitResult hit) {
            // Block swings only act on the server and only for an actual block hit.
            if (!(actor.level() instanceof ServerLevel level) || hit.getType() != HitResult.Type.BLOCK) return;
            // The feedback point is moved 0.03 blocks out along the face normal so particles
            // appear in front of the surface.
            Direction side = hit.getDirection(); ability.feedback(level,
                    hit.getLocation().add(side.getStepX() * .03, side.getStepY() * .03, side.getStepZ() * .03), force);
            // The strong sound needs charge of at least 0.9, which means an attack strength scale
            // of about 0.935 or more.
            level.playSound(null, hit.getLocation().x, hit.getLocation().y, hit.getLocation().z, charge >= .9f
                    ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_WEAK,
                    SoundSource.PLAYERS, 1f, 1f); blockFeedback(level, hit.getLocation(), level.getBlockState(hit.getBlockPos()), actor, hit.getBlockPos());
            // The destruction budget scales with force: force 20 with the default multiplier of
            // 0.5 gives hardness 10.
            float hardness = force * ability.settings.hardnessMultiplier;
            // If the struck block itself is not destroyed, no crater is carved.
            if (!BlockDestruction.destroy(level, actor, hit.getBlockPos(), hardness, ability.policy)) return;
            // Here the radius is floored at 1.25 rather than 0.35, then capped again by maxRadius:
            // force 20 gives 1.0, which is raised to 1.25.
            float radius = Math.min(ability.settings.maxRadius, Math.max(1.25f, ability.settings.radius(force)));
            // Cone depth is 1 + force / 10, capped at 6: force 20 gives 3, and force 80 gives 6.
            double length = Math.min(6, 1 + force * .1);
            // The struck block has already used one unit of the smaller of the two limits; with
            // both at 256, 255 blocks remain.
            int remaining = Math.min(ability.policy.maxBlocks(), ability.settings.maxBlocks) - 1; if (remaining <= 0) return;
            Vec3 center = Vec3.atCenterOf(hit.getBlockPos());
            // The sphere's diameter is twice the radius, centred on the struck block, and what it
            // destroys is subtracted from the cone's share.
            var first = BlockDestruction.apply(level, actor, center, direction,
                    new DestructionShape("sphere", radius * 2, radius * 2, radius * 2), hardness, ability.policy.withMaxBlocks(remaining)); remaining -= first.destroyed();
            // The cone starts half a block behind the hit point along the look direction and can
            // use only the leftover budget.
            if (remaining > 0) BlockDestruction.apply(level, actor, hit.getLocation().subtract(direction.scale(.5)),
                    direction, new DestructionShape("cone", radius * 2, radius * 2, length), hardness,
                    ability.policy.withMaxBlocks(remaining));
        }
    }

    /**
     * Handles a player's swing request on the server; an open container other than the player's
     * inventory also blocks it.
     */
    public static void request(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu
                || PreventActionsAbility.blocked(player) || active(player) == null || WeaponService.weapon(
                player.getMainHandItem()).isPresent() && WeaponService.isAiming(player)) return;
        // Players with extra hands are routed to ExtraHands as input 0 instead of striking
        // directly.
        if (ExtraHands.count(player) > 0) { ExtraHands.mouseInput(player, 0); return; }
        // The block trace uses the player's block interaction range clamped to [0, 16], hits
        // collision shapes only, and passes through fluids.
        Vec3 eye = player.getEyePosition(); double reach = Math.clamp(
                player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE), 0, 16);
        BlockHitResult block = player.level().clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // try-with-resources restores CURRENT even if block throws.
        try (Strike strike = begin(player, null)) {
            if (strike == null) return; if (block.getType() == HitResult.Type.BLOCK) strike.block(block);
            // The attack ticker is reset even for a swing that hits no block, so the next swing
            // starts from low charge.
            player.resetAttackStrengthTicker();
        }
    }

    /**
     * Returns true whenever the ability is active, even when begin rejects the swing; unlike
     * request, it does not reset the attack ticker.
     */
    public static boolean nonEntitySwing(ServerPlayer player, BlockHitResult block) {
        if (active(player) == null) return false;
        try (Strike strike = begin(player, null)) {
            if (strike != null && block != null && block.getType() == HitResult.Type.BLOCK) strike.block(block);
        }
        return true;
    }

    /**
     * Air produces nothing. Otherwise it sends 8 block particles spread 0.2 on each axis at speed
     * 0.08, plus the block's break sound at its own pitch.
     */
    static void blockFeedback(ServerLevel level, Vec3 pos, BlockState state, LivingEntity actor, BlockPos blockPos) {
        if (state.isAir()) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), true, true, pos.x, pos.y, pos.z, 8, .2, .2, .2, .08);
        var type = state.getSoundType(level, blockPos, actor);
        level.playSound(null, pos.x, pos.y, pos.z, type.getBreakSound(), SoundSource.BLOCKS, 1f, type.getPitch());
    }

    private void feedback(ServerLevel level, Vec3 point, float force) {
        Tier strongest = null;
        // Every reached tier emits one particle; an identifier that does not resolve to a simple
        // particle type is skipped. With tiers at 5, 20 and 50 and force 30, the 5 and 20
        // particles appear.
        for (var tier : tiers) if (force >= tier.threshold) { strongest = tier; if (BuiltInRegistries.PARTICLE_TYPE.getValue(
                tier.particle) instanceof SimpleParticleType particle) level.sendParticles(particle, true, true, point.x, point.y, point.z, 1, 0, 0, 0, 0); }
        // Only the strongest reached tier, the 20 tier in that example, sets the volume and pitch,
        // and nothing plays when its volume is 0.
        if (strongest != null && strongest.volume > 0 && sound.isPresent()) level.playSound(null, point.x, point.y, point.z,
                BuiltInRegistries.SOUND_EVENT.getValue(sound.get()), SoundSource.PLAYERS, strongest.volume, strongest.pitch);
    }

    public static void registerEvents() {
        KineticLaunch.registerEvents();
        // Both the source entity and the direct entity must be the actor, so projectile or
        // indirect damage never counts as a hit; zero-damage events are ignored.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Pre event) -> { var strike = CURRENT.get();
            if (strike != null && event.getEntity() == strike.target && event.getInflictedDamage() > 0
                    && event.getSource().getEntity() == strike.actor && event.getSource().getDirectEntity() == strike.actor) strike.hit = true; });
        // Drops the throttle record when a living entity leaves a server level.
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> { if (event.getEntity() instanceof LivingEntity living
                && !living.level().isClientSide()) ATTEMPTS.remove(living); });
        // Clears all throttle records when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> ATTEMPTS.clear());
    }

    /**
     * Holds the innermost open strike for the calling thread.
     */
    private static final ThreadLocal<Strike> CURRENT = new ThreadLocal<>();
    /**
     * Weak keys let an entry disappear once its entity is otherwise unreachable; each array stores
     * the last game tick attempted per hand slot.
     */
    private static final Map<LivingEntity, long[]> ATTEMPTS = new WeakHashMap<>();

    /**
     * Supplies the ability codec and the documentation entries for each optional field.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<KineticStrikeAbility> {
        @Override public MapCodec<KineticStrikeAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, KineticStrikeAbility> b,
                                               HolderLookup.Provider p) {
            b.setDescription("Per-attempt kinetic melee: scoped additive bonus, native cooldown, stamina/progression "
                    + "and contact-only cumulative particles. Wall launch uses the shared protected destruction pipeline. "
                    + "Vanilla weapon callbacks remain native; no passive attack modifier or idle world scan.");
            b.addOptional("settings", TYPE_ANY,
                    "Damage/cost, hardness, impulse, penetration, collision damage, crater and runtime limits.",
                    Settings.DEFAULT);
            b.addOptional("tiers", TYPE_ANY,
                    "Ascending threshold/particle/volume/pitch entries. All lower particles included; only strongest sound.", List.of());
            b.addOptional("sound", TYPE_STRING, "Registered positional sound, optional.");
            b.addOptional("progression", TYPE_STRING, "Stamina progression attachment, optional.");
            b.addOptional("policy", TYPE_ANY, "Shared protected destruction settings.");
        }
    }
}
