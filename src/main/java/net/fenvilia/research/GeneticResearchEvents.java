/*
 * Collects short-lived trait evidence on the server for players who hold a research instrument,
 * and turns that evidence into learned research when they scan. Each qualifying player has a
 * Session in ACTIVE, keyed by UUID, which holds an evidence store and a Motion state for each
 * subject. refresh creates or drops sessions as held items change, and tick prunes them. Event
 * listeners added once by register, and a sample every five ticks of the holder (Poyhug) or the
 * analyzer's current target, call record. record files evidence only for unresearched ids whose
 * trait the subject's genome qualifies for. scan later promotes a subject's pending evidence
 * through GeneticResearch.learn and consumes whatever was learned.
 */
package net.fenvilia.research;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.SerumEffects;

/**
 * Server-boundary evidence collection for the research instrument families.
 *
 * <p>While a researcher holds a genetic analyzer or Poyhug, observed subjects feed evidence for
 * the traits they demonstrate. Evidence is entity-keyed and transient, and is promoted only when
 * the researcher successfully learns it during a scan.
 */
public final class GeneticResearchEvents {
    /**
     * Sampling period in ticks. tick samples only when the overworld game time is a multiple of
     * this, and sample treats a longer gap as a break in continuity.
     */
    public static final int SAMPLE_INTERVAL = 5;
    /**
     * Reach in blocks for analyzer observation; observes compares the squared distance against its
     * square, 256.
     */
    public static final double OBSERVATION_RANGE = 16.0D;

    /**
     * Sessions keyed by researcher UUID. discardSubject also removes a key here, so a researcher
     * who dies, leaves a level or is cloned loses the session until refresh creates it again.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Makes register add its listeners at most once.
     */
    private static boolean registered;

    /**
     * Motion history of one subject within one session, updated by sample and by the jump,
     * knockback and damage handlers.
     */
    private static final class Motion {
        Vec3 position;
        long tick;
        /**
         * Lowest Y seen since the last jump or reset; the jump_boost check measures the current
         * height against it.
         */
        double groundY;
        /**
         * Run lengths, in ticks, of consecutive samples at or above the speed and agility
         * minimums; any slower sample resets a run to zero.
         */
        int quickTicks;
        int fastTicks;
        /**
         * Airborne time counted from the second consecutive airborne sample; airborne records
         * whether the previous sample was in the air.
         */
        int airborneTicks;
        boolean airborne;
        /**
         * Position and tick at the last knockback; sample clears it once it has judged the
         * outcome.
         */
        Vec3 knockback;
        long knockbackTick;
        /**
         * Health damage summed across hits for as long as this entry lives, compared with the
         * vitality minimum.
         */
        float damage;

        /**
         * tick starts at the creation time, so the first sample sees zero elapsed ticks and only
         * sets a baseline.
         */
        Motion(final LivingEntity entity, final long tick) {
            position = entity.position();
            this.tick = tick;
            groundY = entity.getY();
        }
    }

    /**
     * State for one researcher. Callers compare researcher by identity, so a new player object
     * with the same UUID gets a fresh session.
     */
    private static final class Session {
        final ServerPlayer researcher;
        final GeneticExperiments evidence = new GeneticExperiments();
        final Map<UUID, Motion> motion = new HashMap<>();

        Session(final ServerPlayer researcher) {
            this.researcher = researcher;
        }
    }

    private GeneticResearchEvents() {
    }

    /**
     * Repeated calls do nothing. On respawn and dimension change, old session and subject data are
     * dropped and refresh decides again. Frozen expiry and removal, knockback and death listen at
     * LOWEST priority and skip canceled events, so they count only events that really happen.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(GeneticResearchEvents::equipment);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event)
            -> { if (event.getEntity() instanceof ServerPlayer player) refresh(player); });
        // Drops the cloned player's session and any evidence about it; the next refresh for the
        // new player object adds a session again.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event)
            -> discardSubject(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            discardSubject(event.getEntity().getUUID());
            if (event.getEntity() instanceof ServerPlayer player) {
                refresh(player);
            }
        });
        // Any living entity that leaves a server level is forgotten by every session; the check is
        // skipped when no session exists.
        NeoForge.EVENT_BUS.addListener((final EntityLeaveLevelEvent event) -> {
            if (!ACTIVE.isEmpty() && event.getEntity() instanceof LivingEntity
                    && !event.getLevel().isClientSide()) {
                discardSubject(event.getEntity().getUUID());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event)
            -> ACTIVE.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent event) -> ACTIVE.clear());
        NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener(GeneticResearchEvents::damage);
        NeoForge.EVENT_BUS.addListener((final MobEffectEvent.Added event) -> {
            if (event.getEffectInstance().is(SerumEffects.FROZEN)) {
                coldExposure(event.getEntity());
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (final MobEffectEvent.Expired event) -> {
            if (!event.isCanceled() && event.getEffectInstance() != null
                    && event.getEffectInstance().is(SerumEffects.FROZEN)) {
                coldExposure(event.getEntity());
            }
        });
        NeoForge.EVENT_BUS.addListener(
            EventPriority.LOWEST, (final MobEffectEvent.Remove event) -> {
                if (!event.isCanceled() && event.getEffectInstance() != null
                        && event.getEffectInstance().is(SerumEffects.FROZEN)) {
                    coldExposure(event.getEntity());
                }
            });
        NeoForge.EVENT_BUS.addListener(GeneticResearchEvents::finishedEating);
        NeoForge.EVENT_BUS.addListener(GeneticResearchEvents::jump);
        NeoForge.EVENT_BUS.addListener(
            EventPriority.LOWEST, GeneticResearchEvents::knockback);
        NeoForge.EVENT_BUS.addListener(
            EventPriority.LOWEST, GeneticResearchEvents::death);
    }

    /**
     * Matches by registry id string, so path is the item path in the fenvilia namespace; only the
     * two hands are checked.
     */
    public static boolean holds(final ServerPlayer player, final String path) {
        return Stream.of(player.getMainHandItem(), player.getOffhandItem())
            .anyMatch(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                .equals("fenvilia:" + path));
    }

    /** True while the player is alive and holds an instrument not blocked by an electromagnetic pulse. */
    public static boolean active(final ServerPlayer player) {
        return player.isAlive()
                && !player.isRemoved()
                && !ElectromagneticPulse.blocksDevices(player)
                && (holds(player, "genetic_analyzer") || holds(player, "poyhug"));
    }

    public static int activeResearchers() {
        return ACTIVE.size();
    }

    /**
     * Drops the session when the player is dead, has researched everything or holds neither
     * instrument. Otherwise it keeps the session of this same player object, or replaces one that
     * belongs to another object, which loses its evidence. An electromagnetic pulse does not
     * remove the session here.
     */
    public static void refresh(final ServerPlayer player) {
        if (!player.isAlive() || GeneticResearch.allResearched(player)
                || !(holds(player, "genetic_analyzer") || holds(player, "poyhug"))) {
            ACTIVE.remove(player.getUUID());
            return;
        }
        final Session session = ACTIVE.get(player.getUUID());
        if (session == null || session.researcher != player) {
            ACTIVE.put(player.getUUID(), new Session(player));
        }
    }

    /**
     * Only hand slots can change which instrument is held, so other slots are ignored.
     */
    private static void equipment(final LivingEquipmentChangeEvent event) {
        if ((event.getSlot() == EquipmentSlot.MAINHAND
                    || event.getSlot() == EquipmentSlot.OFFHAND)
                && event.getEntity() instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    /**
     * Reads the overworld clock rather than the player's own level, so tick values from different
     * dimensions stay comparable.
     */
    private static long now(final ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /**
     * Observing oneself needs a Poyhug and no range or aim. Any other subject needs an analyzer,
     * must be within OBSERVATION_RANGE, and must be exactly the entity that GeneticAnalyzer.target
     * returns.
     */
    private static boolean observes(final Session session, final LivingEntity entity) {
        final ServerPlayer player = session.researcher;
        if (!active(player) || entity.level() != player.level() || !entity.isAlive()) {
            return false;
        }
        if (entity == player) {
            return holds(player, "poyhug");
        }
        return holds(player, "genetic_analyzer")
            && player.distanceToSqr(entity) <= OBSERVATION_RANGE * OBSERVATION_RANGE
            && GeneticAnalyzer.target(player, OBSERVATION_RANGE) == entity;
    }

    /**
     * Runs consumer once for each session now observing entity. Several researchers can observe
     * the same subject, and each gets its own evidence.
     */
    private static void observers(
        final LivingEntity entity, final Consumer<Session> consumer) {
        if (!entity.level().isClientSide()) {
            for (final Session session : ACTIVE.values()) {
                if (observes(session, entity)) {
                    consumer.accept(session);
                }
            }
        }
    }

    /**
     * Returns the subject's Motion, creating it if needed. Entries whose last sample is more than
     * 200 ticks old are dropped first. Then, if a new subject would make 17 entries, the first key
     * in HashMap order is evicted, which need not be the oldest, so the map stays at 16.
     */
    private static Motion motion(
        final Session session, final LivingEntity entity, final long tick) {
        session.motion
            .values()
            .removeIf(state -> tick - state.tick > 200L);
        if (!session.motion.containsKey(entity.getUUID())
                && session.motion.size() >= 16) {
            session.motion.remove(session.motion.keySet().iterator().next());
        }
        return session.motion.computeIfAbsent(entity.getUUID(), ignored -> new Motion(entity, tick));
    }

    private static void record(
        final Session session, final LivingEntity entity, final String id) {
        final GeneticResearch.Definition definition = GeneticResearch.definition(id);
        // Evidence is filed only for ids this researcher has not researched yet, and only when the
        // subject's genome value for the definition's trait qualifies.
        if (!GeneticResearch.researched(session.researcher, id)
                && definition.qualifies(GenomeData.read(entity, definition.trait()))) {
            session.evidence.record(entity.getUUID(), id, now(session.researcher));
        }
    }

    public static void naturalHealing(
        final LivingEntity entity, final float recovered) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Zero or negative recovery is ignored.
        if (recovered > 0.0F) {
            observers(entity, session -> record(session, entity, "recovery"));
        }
    }

    public static void coldExposure(final LivingEntity entity) {
        observers(entity, session -> record(session, entity, "cold_resistance"));
    }

    private static double minimum(final String id) {
        return GeneticResearch.definition(id)
            .eventMinimum();
    }

    private static void jump(final LivingEvent.LivingJumpEvent event) {
        final LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        // A jumping player who holds an instrument also has the session checked again.
        if (entity instanceof ServerPlayer player
                && (holds(player, "poyhug") || holds(player, "genetic_analyzer"))) {
            refresh(player);
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Resets the height baseline of each observed subject to the take-off Y, so sample
        // measures the rise of this jump.
        observers(entity, observer -> motion(observer, entity, now(observer.researcher)).groundY = entity.getY());
    }

    private static int duration(final String id) {
        return GeneticResearch.definition(id)
            .duration();
    }

    private static void finishedEating(final LivingEntityUseItemEvent.Finish event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        final FoodProperties food = event.getItem().get(DataComponents.FOOD);
        // Only items with a food component that gives positive nutrition count as feeding.
        if (food != null && food.nutrition() > 0) {
            fed(event.getEntity());
        }
    }

    public static void fed(final LivingEntity entity) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        observers(entity, session -> record(session, entity, "saturation"));
    }

    private static void damage(final LivingDamageEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        final LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        // Strength goes to the direct attacker only when that attacker is itself living and
        // observed; a projectile hit credits no one.
        if (event.getSource().getDirectEntity() instanceof final LivingEntity attacker
                && event.getHealthDamage() > 0.0F) {
            observers(attacker, session -> record(session, attacker, "strength"));
        }
        // A subject killed by the hit gets no defensive evidence; the death listener clears it
        // anyway.
        if (!entity.isAlive() || entity.getHealth() <= 0.0F) {
            return;
        }
        observers(entity, observer -> {
            final long tick = now(observer.researcher);
            final Motion state = motion(observer, entity, tick);
            // Damage adds up across hits. For example, with a vitality minimum of 10, hits of 4, 4
            // and 3 record vitality on the third hit, at a total of 11.
            state.damage += Math.max(0.0F, event.getHealthDamage());
            if (state.damage >= minimum("vitality")) {
                record(observer, entity, "vitality");
            }
            // Toughness uses this single hit's damage before reductions, not the running total.
            if (event.getOriginalDamage() >= minimum("toughness")) {
                record(observer, entity, "toughness");
            }
            // Any damage absorbed by armour or by mob effects counts as resistance.
            if (event.getReduction(DamageContainer.Reduction.ARMOR) > 0.0F
                    || event.getReduction(DamageContainer.Reduction.MOB_EFFECTS) > 0.0F) {
                record(observer, entity, "resistance");
            }
            // Fire-tagged damage gives fire_resistance here; sample also records it for standing
            // in fire or lava.
            if (event.getSource().is(DamageTypeTags.IS_FIRE)) {
                record(observer, entity, "fire_resistance");
            }
        });
    }

    private static void knockback(final LivingKnockBackEvent event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Canceled or zero-strength knockback is ignored. Only the position and time at the hit
        // are stored; sample judges the outcome later.
        if (!event.isCanceled() && !(event.getOriginalStrength() <= 0.0F)) {
            observers(event.getEntity(), observer -> {
                final Motion state = motion(observer, event.getEntity(), now(observer.researcher));
                state.knockback = event.getEntity()
                    .position();
                state.knockbackTick = now(observer.researcher);
            });
        }
    }

    private static void death(final LivingDeathEvent event) {
        if (!ACTIVE.isEmpty() && !event.isCanceled() && !event.getEntity().level().isClientSide()) {
            discardSubject(event.getEntity().getUUID());
        }
    }

    /**
     * Removes the subject's own session if it is a researcher, then purges its evidence and motion
     * from every remaining session.
     */
    public static void discardSubject(final UUID subject) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        ACTIVE.remove(subject);
        for (final Session session : ACTIVE.values()) {
            session.evidence.discard(subject);
            session.motion.remove(subject);
        }
    }

    /**
     * Removes each session whose player is gone, dead, finished or empty-handed. The other
     * sessions expire old evidence every tick but sample only every SAMPLE_INTERVAL ticks.
     */
    private static void tick() {
        if (ACTIVE.isEmpty()) {
            return;
        }
        final Iterator<Session> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            final Session session = iterator.next();
            final ServerPlayer player = session.researcher;
            if (player.isRemoved()
                    || !player.isAlive()
                    || GeneticResearch.allResearched(player)
                    || !(holds(player, "genetic_analyzer") || holds(player, "poyhug"))) {
                iterator.remove();
                continue;
            }
            final long tick = now(player);
            session.evidence.expire(tick);
            // The checks above leave only the electromagnetic pulse as a reason to be inactive.
            // The session survives, but its motion is reset because sampling is interrupted.
            if (!active(player)) {
                session.motion.clear();
                continue;
            }
            // Example: at game time 1003 nothing is sampled; at 1005 both observed subjects are.
            if (tick % SAMPLE_INTERVAL != 0L) {
                continue;
            }
            final HashSet<UUID> observed = new HashSet<>();
            if (holds(player, "poyhug")) {
                sample(session, player, tick);
                observed.add(player.getUUID());
            }
            if (holds(player, "genetic_analyzer")) {
                final LivingEntity target = GeneticAnalyzer.target(player, OBSERVATION_RANGE);
                if (target != null && target.isAlive()) {
                    sample(session, target, tick);
                    observed.add(target.getUUID());
                }
            }
            // Motion of subjects no longer observed is discarded, including summed damage, so runs
            // start over when the analyzer turns back to them.
            session.motion
                .keySet()
                .retainAll(observed);
        }
    }

    /**
     * Compares the subject with its previous sample to update runs and baselines, then records
     * evidence for the conditions it is in now. Last, it stores the position and tick as the next
     * baseline.
     */
    private static void sample(
        final Session session, final LivingEntity entity, final long tick) {
        final Motion state = motion(session, entity, tick);
        final long elapsed = tick - state.tick;
        final Vec3 now = entity.position();
        // Motion rules need continuous samples, so a fresh entry (zero elapsed), a gap over
        // SAMPLE_INTERVAL or a riding subject skips them.
        if (elapsed > 0L && elapsed <= SAMPLE_INTERVAL && !entity.isPassenger()) {
            final double horizontalSpeed =
                now.subtract(state.position).horizontalDistance() / elapsed;
            // More than 4 blocks per tick counts as a teleport, which resets runs and the ground
            // baseline. For example, 10 blocks in 5 ticks is 2 per tick and is used.
            if (horizontalSpeed <= 4.0D) {
                // Runs grow by the elapsed ticks; four fast samples five ticks apart reach 20,
                // which records speed when its duration is 20 or less.
                state.quickTicks = horizontalSpeed
                >= minimum("speed")
                ? state.quickTicks + (int) elapsed
                : 0;
                state.fastTicks = horizontalSpeed
                >= minimum("agility")
                ? state.fastTicks + (int) elapsed
                : 0;
                if (state.quickTicks >= duration("speed")) {
                    record(session, entity, "speed");
                }
                if (state.fastTicks >= duration("agility")) {
                    record(session, entity, "agility");
                }
                // Any mob whose floored Y changed between samples counts as jumping, apart from
                // the height check below.
                if (entity instanceof Mob
                        && Mth.floor(entity.getY()) != Mth.floor(state.position.y)) {
                    record(session, entity, "jump_boost");
                }
                // groundY follows the subject downward so rises are measured from the lowest
                // point. After a recorded jump it moves to the current height, so one climb is not
                // reported again at every sample.
                if (entity.getY() < state.groundY) {
                    state.groundY = entity.getY();
                }
                if (entity.getY() - state.groundY >= minimum("jump_boost")) {
                    record(session, entity, "jump_boost");
                    state.groundY = entity.getY();
                }
            } else {
                state.quickTicks = 0;
                state.fastTicks = 0;
                state.airborneTicks = 0;
                state.airborne = false;
                state.groundY = entity.getY();
            }
        }
        // The first airborne sample only sets the flag; time counts after that, so airborne
        // samples at 100, 105 and 110 give 0, 5 and 10. Ground, water, riding or a long gap resets
        // the count.
        if (!entity.onGround() && !entity.isInWater() && !entity.isPassenger() && elapsed >= 0L
                && elapsed <= SAMPLE_INTERVAL) {
            if (state.airborne && elapsed > 0L) {
                state.airborneTicks += (int) elapsed;
            }
            state.airborne = true;
        } else {
            state.airborneTicks = 0;
            state.airborne = false;
        }
        // Knockback is judged once, at the first sample at least the set duration after the hit.
        // It counts only if that sample falls within SAMPLE_INTERVAL more ticks and the subject
        // moved no more than the minimum horizontally; either way the knockback is then cleared.
        if (state.knockback != null
                && tick - state.knockbackTick >= duration("knockback_resistance")) {
            if (tick - state.knockbackTick
                        <= duration("knockback_resistance") + SAMPLE_INTERVAL
                    && now.subtract(state.knockback)
                                .horizontalDistance()
                            <= minimum("knockback_resistance")) {
                record(session, entity, "knockback_resistance");
            }
            state.knockback = null;
        }
        if (!entity.onGround()
                && !entity.isInWater()
                && state.airborneTicks >= duration("flight")) {
            record(session, entity, "flight");
        }
        // Checks the block the subject occupies as well as burning and lava.
        final BlockState at = entity.level()
            .getBlockState(entity.blockPosition());
        if (entity.isOnFire() || entity.isInLava() || at.is(Blocks.FIRE)
                || at.is(Blocks.SOUL_FIRE)) {
            record(session, entity, "fire_resistance");
        }
        // Snow checks use the block at the feet and the one beneath it, so standing in a snow
        // layer or on a snow block counts.
        final BlockState below = entity.level()
            .getBlockState(entity.blockPosition()
                .below());
        if (entity.getTicksFrozen() > 0
                || entity.hasEffect(SerumEffects.FROZEN)
                || entity.isInPowderSnow
                || at.is(Blocks.SNOW)
                || at.is(Blocks.SNOW_BLOCK)
                || below.is(Blocks.SNOW_BLOCK)) {
            record(session, entity, "cold_resistance");
        }
        if (entity.isUnderWater()) {
            record(session, entity, "oxygen_independence");
        }
        // Darkness is the light level at the subject's block, with the minimum itself included.
        if (entity.level()
                .getMaxLocalRawBrightness(entity.blockPosition())
                <= minimum("enhanced_vision")) {
            record(session, entity, "enhanced_vision");
        }
        // Updated last, after every comparison against the previous sample.
        state.position = now;
        state.tick = tick;
    }

    /** Learns the subject's pending evidence and returns the ids that were newly learned. */
    public static Set<String> scan(
        final ServerPlayer researcher, final LivingEntity subject) {
        // Returns nothing if the researcher is inactive, the subject is dead or in another level,
        // or no session exists for this exact player object.
        if (!active(researcher) || !subject.isAlive() || subject.level() != researcher.level()) {
            return Set.of();
        }
        final Session session = ACTIVE.get(researcher.getUUID());
        if (session == null || session.researcher != researcher) {
            return Set.of();
        }
        // A subject frozen right now gives cold evidence at scan time, so it need not have been
        // sampled while frozen.
        if (observes(session, subject)
                && (subject.getTicksFrozen() > 0 || subject.hasEffect(SerumEffects.FROZEN))) {
            record(session, subject, "cold_resistance");
        }
        final HashSet<String> learned = new HashSet<>();
        // Only pending ids that GeneticResearch.learn accepts are collected and passed to consume;
        // the result is an unmodifiable copy.
        for (final String id : session.evidence.pending(subject.getUUID(), now(researcher))) {
            if (GeneticResearch.learn(researcher, subject, id)) {
                learned.add(id);
            }
        }
        session.evidence.consume(subject.getUUID(), learned);
        return Set.copyOf(learned);
    }
}
