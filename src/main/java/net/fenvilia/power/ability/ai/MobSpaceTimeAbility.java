/*
 * Drives Space-Time techniques for a mob against its current attack target, running on the server
 * only. On the first enabled tick that has a live target, a State is created for the ability
 * instance. The technique string then chooses one shared helper, which is started on that tick
 * and, for some techniques, advanced on later ticks. The four time techniques only set a radius
 * attachment and switch a temporal field on. Disabling the ability, or losing the mob or its
 * target, calls lastTick, which drops the State, releases what it holds and switches off or
 * cancels the shared field, history or fold.
 */
package net.fenvilia.power.ability.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.fenvilia.power.ability.combat.Targeting;
import net.fenvilia.power.ability.movement.TeleportAbility;
import net.fenvilia.power.spacetime.BlackHoleField;
import net.fenvilia.power.spacetime.ChunkRetention;
import net.fenvilia.power.spacetime.DistanceMotion;
import net.fenvilia.power.spacetime.Folding;
import net.fenvilia.power.spacetime.SpatialOperations;
import net.fenvilia.power.spacetime.StoredBlocks;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.TemporalHistory;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Mob-only combat input/target adapter for the shared Space-Time kernels. Controlled by the
 * ordinary mob combat controller and native skill requirements. No fake players, alternate damage
 * simulation or mob stamina attachments. Releases shared fields and cargo on input release;
 * already-started historical playback finishes in the shared engine.
 */
public final class MobSpaceTimeAbility extends Ability {
    /**
     * Only technique is required. Decoding fails if magnitude falls outside 0-5 or radius outside
     * 0-40; when omitted they default to 0 and 10. Each technique clamps radius again to its own
     * range.
     */
    public static final MapCodec<MobSpaceTimeAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("technique").forGetter(ability -> ability.technique),
            Codec.intRange(0, 5).optionalFieldOf("magnitude", 0).forGetter(ability -> ability.magnitude),
            Codec.intRange(0, 40).optionalFieldOf("radius", 10).forGetter(ability -> ability.radius),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(instance, MobSpaceTimeAbility::new));

    /**
     * Key prefix for the mob attachments written below, for example PREFIX + "time_radius".
     */
    private static final String PREFIX = "fenvilia:space_time_manipulation/";

    private final String technique;
    private final int magnitude;
    private final int radius;
    /**
     * Holds one State per running ability instance; lastTick removes the entry. The weak keys let
     * an instance that is no longer referenced elsewhere drop out of the map.
     */
    private final Map<AbilityInstance<?>, State> states = new WeakHashMap<>();

    public MobSpaceTimeAbility(String technique, int magnitude, int radius, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.technique = technique;
        this.magnitude = magnitude;
        this.radius = radius;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.MOB_SPACE_TIME.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> ability, boolean enabled) {
        // Clients and non-mob entities get no behaviour; tick returns true on every path.
        if (entity.level().isClientSide() || !(entity instanceof Mob mob)) {
            return true;
        }

        // Each stop condition goes through lastTick, which does nothing if no State was created
        // yet.
        if (!enabled || !mob.isAlive() || mob.hasEffect(SerumEffects.GENETIC_DESTABILIZER) || mob.getTarget() == null || !mob.getTarget().isAlive()) {
            this.lastTick(entity, ability);
            return true;
        }

        // The State keeps the target the mob had when it was created, so a later change of target
        // is not followed; the check below applies to that stored target.
        var state = this.states.computeIfAbsent(ability, ignored -> new State(mob));
        var target = state.target;
        if (target == null || target.isRemoved() || target.level() != mob.level()) {
            this.lastTick(entity, ability);
            return true;
        }

        var level = (ServerLevel) mob.level();
        // Post-increment: ticks reads 0 only on the State's first tick, so first is true once and
        // ticks is 1 inside the switch on that tick.
        boolean first = state.ticks++ == 0;
        var time = this.timeMode();
        // Time techniques return here and never reach the switch, so the default branch cannot
        // throw for them.
        if (time != null) {
            if (first) {
                // A configured radius of 3 is stored as 5, and 40 stays 40.
                PlayerAttachments.set(mob, PREFIX + "time_radius", Math.clamp(this.radius, 5, 40));
                TemporalFields.set(mob, time, true);
            }
            return true;
        }

        switch (this.technique) {
            case "teleport", "group_teleportation", "wall_teleport" -> {
                if (first) {
                    var power = PowerUtil.getPowerHandler(mob).getPowerInstance(SpaceTimeTeleportation.POWER);
                    // Maps the technique onto the id of a child ability inside the mob's own
                    // SpaceTimeTeleportation power.
                    var id = this.technique.equals("wall_teleport") ? "teleport_wall" : this.technique.equals("group_teleportation") ? "teleport_use_group" : "teleport_use";
                    // If the mob lacks the power or that child, nothing happens and the ability
                    // keeps running.
                    var child = power == null ? null : power.getAbilities().get(id);
                    if (child != null && child.getAbility() instanceof TeleportAbility teleport) {
                        teleport.firstTick(mob, child);
                    }
                }
            }
            case "remote_teleport" -> {
                if (first) {
                    // The destination is 2 blocks ahead of the mob along its horizontal look
                    // direction; the look vector's vertical part is zeroed before normalizing.
                    TeleportAbility.transportArea(level, target.position(), mob.position().add(mob.getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(2.0)), 3.0);
                }
            }
            case "spatial_substitution" -> {
                if (first) {
                    state.from = mob.blockPosition();
                    state.to = target.blockPosition();
                    // Both areas use a radius clamped to 0-12, and the HashSet merges chunks they
                    // share before a single lease is requested.
                    int r = Math.clamp(this.radius, 0, 12);
                    var chunks = new HashSet<ChunkPos>();
                    chunks.addAll(SpatialOperations.chunks(state.from, r));
                    chunks.addAll(SpatialOperations.chunks(state.to, r));
                    state.chunks = ChunkRetention.request(level, chunks);
                }
                // The exchange waits for every leased chunk to be ready, runs once because of
                // done, and then closes the lease.
                if (!state.done && state.chunks.ready()) {
                    SpatialOperations.exchange(mob, state.from, state.to, Math.clamp(this.radius, 0, 12), state.chunks);
                    state.done = true;
                    state.chunks.close();
                }
            }
            case "spatial_excision" -> {
                // Since ticks is already 1 on the first pass, this fires on ticks 1, 6, 11 and so
                // on.
                if (state.ticks % 5 == 1 && BlockDestruction.enabled(level, mob)) {
                    // The filter rejects every entity candidate, so only a block hit chooses the
                    // position.
                    var hit = Targeting.hit(mob, 30.0, candidate -> false);
                    // Without a block hit, the block under the target's feet is used.
                    var pos = hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK ? block.getBlockPos() : target.blockPosition().below();
                    // 900 is 30 squared, the same 30-block reach as the trace.
                    if (mob.distanceToSqr(pos.getCenter()) <= 900.0) {
                        StoredBlocks.take(level, mob, List.of(pos), 300, Float.MAX_VALUE);
                    }
                }
            }
            case "spatial_attraction", "spatial_repulsion" -> {
                // Skipped when the target has the Space-Time power itself; the force gets the same
                // peer check as its entity filter.
                if (first && !peer(target)) {
                    state.force = new SpatialOperations.Force(mob, target, null, mob.position(), 0, this.technique.equals("spatial_repulsion"), candidate -> candidate instanceof LivingEntity living && peer(living));
                    state.begun = state.force.begin();
                }
                // begun stays false when the force was skipped or begin failed, so force is only
                // ticked once it exists and has started.
                if (state.begun) {
                    state.force.tick();
                }
            }
            case "distance_manipulation" -> {
                // Bound and activated once; there is no per-tick work, and State.close releases
                // the link.
                if (first && !peer(target)) {
                    state.distance = DistanceMotion.bind(target, mob.position());
                    state.distance.active(true);
                }
            }
            case "black_hole" -> {
                if (first) {
                    // The black hole is fixed at the target's centre as it was on the first tick,
                    // then advanced every tick with the configured magnitude.
                    state.blackHole = new BlackHoleField(mob, target.getBoundingBox().getCenter());
                }
                state.blackHole.tick(this.magnitude);
            }
            case "spatial_folding" -> {
                if (first) {
                    // Horizontal unit vector from mob to target. Normalizing leaves length 1 or 0,
                    // so the check below catches a target straight above or below and falls back
                    // to the mob's yaw.
                    var direction = target.position().subtract(mob.position()).multiply(1.0, 0.0, 1.0).normalize();
                    if (direction.lengthSqr() < 0.1) {
                        direction = Vec3.directionFromRotation(0.0F, mob.getYRot());
                    }
                    // The mob-side fold point is 1.5 blocks ahead of the mob; the far point is 2
                    // blocks short of the target on the mob's side. Both are raised 1 block and
                    // face opposite yaws.
                    var mobPoint = mob.position().add(direction.scale(1.5)).add(0.0, 1.0, 0.0);
                    var targetPoint = target.position().subtract(direction.scale(2.0)).add(0.0, 1.0, 0.0);
                    Folding.mark(mob, false, mobPoint, mob.getYRot(), 0.0F);
                    Folding.mark(mob, true, targetPoint, mob.getYRot() + 180.0F, 0.0F);
                    // from is reused here to hold the mob-side fold point, not a substitution
                    // origin.
                    state.begun = Folding.open(mob) == 1;
                    state.from = BlockPos.containing(mobPoint);
                }
                // While ticks runs from 1 to 59, the mob walks to the block below the fold point.
                if (state.begun && state.ticks < 60) {
                    mob.getNavigation().moveTo((double)state.from.getX() + 0.5, state.from.getY() - 1, (double)state.from.getZ() + 0.5, 1.0);
                }
            }
            case "levitation" -> {
                if (first) {
                    var flight = EntityFlightHandler.get(mob);
                    // flying is true only when this call started the flight, so State.close never
                    // stops a flight the mob was already in.
                    state.flying = !flight.isFlying() && flight.startFlight();
                }
            }
            case "time_loop" -> {
                if (first) {
                    PlayerAttachments.set(mob, PREFIX + "history_selected_radius", Math.clamp(this.radius, 5, TemporalHistory.LOOP_MAX_RADIUS));
                    state.begun = TemporalHistory.saveLoop(mob);
                } else if (state.begun && state.ticks % 20 == 0 && mob.getHealth() < mob.getMaxHealth() * 0.6F) {
                    TemporalHistory.returnLoop(mob);
                }
            }
            case "time_reversal" -> {
                if (first) {
                    PlayerAttachments.set(mob, PREFIX + "history_selected_radius", Math.clamp(this.radius, 5, TemporalHistory.REVERSAL_MAX_RADIUS));
                    state.begun = TemporalHistory.pressReversal(mob);
                } else if (state.begun && state.ticks == 41) {
                    TemporalHistory.pressReversal(mob);
                }
            }
            // Any technique not listed, and not a time mode, throws on every tick.
            default -> throw new IllegalStateException("Unknown mob Space-Time technique: " + this.technique);
        }
        return true;
    }

    /**
     * Because the State is removed first, repeated calls after the first do nothing.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> ability) {
        if (entity.level().isClientSide()) return;
        var state = this.states.remove(ability);
        if (state == null) return;
        state.close();
        var time = this.timeMode();
        if (time != null) {
            TemporalFields.set(entity, time, false);
        }
        // && binds tighter than ||, so time_loop is always cancelled, while time_reversal is
        // cancelled unless its phase is 3.
        if (this.technique.equals("time_loop") || this.technique.equals("time_reversal") && TemporalHistory.phase(entity) != 3) {
            TemporalHistory.cancel(entity);
        }
        if (this.technique.equals("spatial_folding")) {
            Folding.close(entity.getUUID());
        }
    }

    /**
     * A peer is any entity holding a SpaceTimeTeleportation power instance.
     */
    private static boolean peer(LivingEntity target) {
        return PowerUtil.getPowerHandler(target).getPowerInstance(SpaceTimeTeleportation.POWER) != null;
    }

    /**
     * Returns null for every technique that is not a time field; tick and lastTick use that to
     * tell the two groups apart.
     */
    private TemporalFields.Mode timeMode() {
        return switch (this.technique) {
            case "time_slow" -> TemporalFields.Mode.SLOW;
            case "time_forward" -> TemporalFields.Mode.FORWARD;
            case "time_stop" -> TemporalFields.Mode.STOP;
            case "time_rewind" -> TemporalFields.Mode.REWIND;
            default -> null;
        };
    }

    /**
     * Scratch data for one run; each technique uses only some fields, and close releases only
     * those that were set.
     */
    private static final class State implements AutoCloseable {
        final Mob owner;
        final LivingEntity target;
        int ticks;
        boolean begun;
        boolean done;
        boolean flying;
        SpatialOperations.Force force;
        BlackHoleField blackHole;
        DistanceMotion.Link distance;
        ChunkRetention.Lease chunks;
        BlockPos from;
        BlockPos to;

        State(Mob owner) {
            this.owner = owner;
            // Captured once; tick compares this stored target, not the mob's current one.
            this.target = owner.getTarget();
        }

        @Override
        public void close() {
            if (this.flying) EntityFlightHandler.get(this.owner).forceStopFlight();
            if (this.force != null) this.force.close();
            if (this.blackHole != null) this.blackHole.close();
            if (this.distance != null) this.distance.close();
            if (this.chunks != null) this.chunks.close();
        }
    }

    /**
     * Supplies the ability's codec and its generated documentation.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<MobSpaceTimeAbility> {
        public MapCodec<MobSpaceTimeAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, MobSpaceTimeAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Mob-only combat input/target adapter for the shared Space-Time kernels. Controlled by the ordinary mob combat controller and native skill requirements. No fake players, alternate damage simulation or mob stamina attachments. Releases shared fields and cargo on input release; already-started historical playback finishes in the shared engine.");
            builder.add("technique", SettingType.simple("string"), "Shared Space-Time technique ID.");
            // The ranges stated here match the codec's bounds, magnitude 0-5, while radius is
            // further clamped per technique in tick.
            builder.add("magnitude", SettingType.simple("integer"), "Black Hole size 0-5.");
            builder.add("radius", SettingType.simple("integer"), "Technique radius, constrained by the shared native range.");
        }
    }
}
