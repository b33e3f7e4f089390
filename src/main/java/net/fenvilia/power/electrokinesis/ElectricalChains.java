/*
 * Runs chain lightning for advanced electrokinesis users. start queues a job from an entity that
 * was struck. Every two ticks, tick moves each due job to the nearest visible living entity within
 * 7.5 blocks, deals decaying damage and records an arc. Jobs and the owner's level live in a
 * weakly keyed State. Recent arcs are written to the owner's CHAIN_FX attachment until they
 * expire, and the State is dropped once it has no jobs and no arcs left.
 */
package net.fenvilia.power.electrokinesis;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.SerumEffects;

/**
 * Chains lightning from a struck entity to the nearest visible entities, one jump
 * every few ticks, and mirrors the recent arcs to the client for rendering.
 */
public final class ElectricalChains {
    /**
     * One chain in progress. previous is the entity the last jump came from, damage is the value
     * before its next decay, remaining counts the jumps left, and next is the tick of the next
     * jump.
     */
    private static final class Job {
        WeakReference<LivingEntity> previous;
        float damage;
        int remaining;
        long next;

        Job(LivingEntity first, int output, long now) {
            previous = new WeakReference<>(first);
            // Starts from the bolt damage for this output. At output 3 that is 20, and since it
            // decays before each hit the jumps deal 15, then 11.25, then 8.4375.
            damage = ElectricalBolts.damage(output);
            // Allows two jumps per output level, e.g. 6 at output 3 and 10 at output 5.
            remaining = 2 * Math.clamp(output, 1, 5);
            next = now + 2;
        }
    }

    private static final class State {
        final Level level;
        final Deque<Job> jobs = new ArrayDeque<>();
        /**
         * Last game tick handled, so repeat calls in the same tick do nothing.
         */
        long tick = Long.MIN_VALUE;

        State(LivingEntity entity) { this.level = entity.level(); }
    }

    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    /** Queues a chain of up to twice the output in jumps, starting from the first struck entity. */
    public static void start(LivingEntity owner, LivingEntity first, int output) {
        if (owner.level().isClientSide() || !ElectricalFlightType.advanced(owner)) return;
        State state = STATES.computeIfAbsent(owner, State::new);
        // A state created in another level is discarded and rebuilt. After forget, computeIfAbsent
        // records the current level, so the recursive call runs only once.
        if (state.level != owner.level()) {
            forget(owner);
            start(owner, first, output);
            return;
        }
        // At most 8 chains run at a time, and the oldest is dropped to make room.
        if (state.jobs.size() >= 8) state.jobs.removeFirst();
        state.jobs.addLast(new Job(first, output, owner.level().getGameTime()));
    }

    public static void tick(LivingEntity owner) {
        State state = STATES.get(owner);
        if (state == null) return;
        if (!(owner.level() instanceof ServerLevel level)) return;
        long tick = level.getGameTime();
        if (state.tick == tick) return;
        state.tick = tick;
        // Losing any condition for the power ends all chains and clears the arcs.
        if (state.level != level || !owner.isAlive() || !ElectricalEnergy.owns(owner)
                || !ElectricalFlightType.advanced(owner)
                || owner.hasEffect(SerumEffects.GENETIC_DESTABILIZER)) { forget(owner); return; }

        // Keeps only the arcs that have not expired, so the visuals fade even on ticks when no job
        // jumps.
        List<ElectricalEnergy.ChainArc> arcs = new ArrayList<>(owner.getData(ElectricalEnergy.CHAIN_FX).stream()
                .filter(arc -> arc.until() > tick).toList());
        Iterator<Job> jobs = state.jobs.iterator();
        while (jobs.hasNext()) {
            Job job = jobs.next();
            if (tick < job.next) continue;
            LivingEntity previous = job.previous.get();
            // A chain ends when the entity it would jump from is gone or in another level.
            if (previous == null || previous.isRemoved() || previous.level() != level) {
                jobs.remove();
                continue;
            }

            Vec3 origin = previous.getEyePosition();
            // The box is a coarse pre-filter, and 56.25 is 7.5 squared. Only the entity just
            // struck and the owner are excluded, so a chain can bounce back to an entity it
            // already hit. The nearest candidate wins, and on equal distance the lower entity id
            // wins.
            LivingEntity target = level.getEntitiesOfClass(LivingEntity.class,
                    previous.getBoundingBox().inflate(7.5),
                    candidate -> candidate != owner && candidate != previous && candidate.isAlive()
                            && !candidate.isSpectator() && !(candidate instanceof ArmorStand)
                            && previous.distanceToSqr(candidate) <= 56.25
                            && ElectricalTargets.rawSegment(owner, origin, candidate.getEyePosition(),
                            ClipContext.Block.COLLIDER).getType() == HitResult.Type.MISS).stream()
                    .min(Comparator.<LivingEntity>comparingDouble(previous::distanceToSqr)
                            .thenComparingInt(Entity::getId)).orElse(null);
            // A chain with no reachable target ends early, even if jumps remain.
            if (target == null) { jobs.remove(); continue; }

            job.damage *= 0.75F;
            job.remaining--;
            job.next = tick + 2;
            Holder.Reference<DamageType> lightning = level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,
                            Identifier.parse("fenvilia:lightning")));
            // Reports itself as carrying the BYPASSES_COOLDOWN tag, so a target that was hurt
            // recently still takes each jump.
            DamageSource source = new DamageSource(lightning, owner) {
                @Override public boolean is(TagKey<DamageType> tag) {
                    return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
                }
            };
            // The shock is applied only when damage was actually dealt.
            if (target.hurtServer(level, source, job.damage)) ElectricalColors.shock(target, owner, 100);
            // Each arc lasts 6 ticks. The list keeps the 32 newest and drops the oldest.
            arcs.add(new ElectricalEnergy.ChainArc(origin, target.getEyePosition(), tick + 6));
            if (arcs.size() > 32) arcs.removeFirst();
            // The next jump starts from the entity just struck.
            job.previous = new WeakReference<>(target);
            if (job.remaining == 0) jobs.remove();
        }

        List<ElectricalEnergy.ChainArc> snapshot = List.copyOf(arcs);
        // Writes the attachment only when the arc list changed.
        if (!snapshot.equals(owner.getData(ElectricalEnergy.CHAIN_FX))) {
            owner.setData(ElectricalEnergy.CHAIN_FX, snapshot);
        }
        // The state is kept while arcs remain so that later ticks can expire them.
        if (state.jobs.isEmpty() && arcs.isEmpty()) STATES.remove(owner);
    }

    public static void forget(LivingEntity entity) {
        STATES.remove(entity);
        // Arcs are cleared only on the server, and only if any exist.
        if (!entity.level().isClientSide() && !entity.getData(ElectricalEnergy.CHAIN_FX).isEmpty()) {
            entity.setData(ElectricalEnergy.CHAIN_FX, List.of());
        }
    }

    public static void clear() { STATES.clear(); }

    private ElectricalChains() {}
}
