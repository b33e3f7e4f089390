/*
 * Drives mechanical arms as legs: it raycasts for surface contacts, solves each arm's joint pose
 * to reach them, swings arms between contacts, and carries the entity on them while a gravity
 * modifier cancels its weight. On the server, tick reads the player's last input and updates the
 * per-ability State: walking mode, jump windup and launch, airtime tracking, planned swings and
 * poses. publish then stores the contact frame and a Gait in the ability's data and in the VIEWS
 * map. On the client, tick copies that synced frame and gait into VIEWS and, once a reader is
 * installed through clientInput, runs the same move step locally. Gait's stream codec carries
 * swings, jump compression and hover height over the network, and register hooks level leave,
 * server stop and fall events.
 */
package net.fenvilia.power.appendage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.AgilityLeapAbility;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilitySerializer;

/**
 * Holds only static members; per-entity data lives in VIEWS and in the State reached through each
 * ability instance's runtime.
 */
public final class MechanicalArmLocomotion {

    /**
     * One arm's move from one contact to another, with tick counting up to duration; bend is a
     * world-space sideways offset applied in full at mid-swing.
     */
    public record Swing(SurfaceClimbAbility.Anchor from, SurfaceClimbAbility.Anchor to, int tick, int duration, Vec3 bend) {

        /**
         * A swing with no sideways bend.
         */
        public Swing(SurfaceClimbAbility.Anchor from, SurfaceClimbAbility.Anchor to, int tick, int duration) {
            this(from, to, tick, duration, Vec3.ZERO);
        }

        // Smoothstep between the two contacts, lifted in an arc along the averaged face normal plus the sideways bend.
        public Vec3 point(float partial) {
            // t is the elapsed fraction, clamped so partial ticks past the end stay on the target;
            // tick 2, partial 0.5 and duration 5 give t = 0.5.
            double t = Math.clamp((this.tick + partial) / this.duration, 0.0F, 1.0F);
            // Smoothstep eases in and out: t = 0.5 gives u = 0.5, and t = 0.25 gives u = 0.156.
            double u = t * t * (3.0 - 2.0 * t);
            Vec3 normal = Vec3.atLowerCornerOf(this.from.face().getUnitVec3i())
                    .add(Vec3.atLowerCornerOf(this.to.face().getUnitVec3i()));
            // Faces that point opposite ways sum to zero, so the lift falls back to straight up.
            normal = normal.lengthSqr() < 0.01 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize();
            // arc is 0 at both ends and peaks at exactly 1 at t = 0.5 (16 × 0.25 × 0.25), so the
            // lift and the bend are fullest mid-swing.
            double arc = 16.0 * t * t * (1.0 - t) * (1.0 - t);
            // Lift height grows 0.07 per block of step length and stays within 0.4 to 0.85; a
            // 3-block step peaks 0.61 above the straight path.
            return this.from.point().lerp(this.to.point(), u)
                    .add(normal.scale(arc * Math.clamp(0.4 + this.from.point().distanceTo(this.to.point()) * 0.07, 0.4, 0.85)))
                    .add(this.bend.scale(arc));
        }

        /**
         * The bend is kept; tick may reach duration, where point returns exactly the end contact.
         */
        public Swing advance() {
            return new Swing(this.from, this.to, this.tick + 1, this.duration, this.bend);
        }
    }

    /**
     * Synced snapshot of stepping: one slot per arm, empty when that arm is not swinging, the
     * windup compression from 0 to 1, and the hover height, NaN when there is none.
     */
    public record Gait(List<Optional<Swing>> swings, float compression, double hoverY) {

        /**
         * NaN hoverY means no hover height, and the codec sends that as a false flag.
         */
        public static final Gait EMPTY = new Gait(List.of(), 0.0F, Double.NaN);
        /**
         * Each slot writes a presence flag and then its contacts, tick, duration and bend; hoverY
         * is written only when finite.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Gait> STREAM_CODEC = StreamCodec.of((buf, gait) -> {
            buf.writeVarInt(gait.swings.size());
            for (Optional<Swing> slot : gait.swings) {
                buf.writeBoolean(slot.isPresent());
                if (slot.isPresent()) {
                    Swing swing = slot.get();
                    writeAnchor(buf, swing.from);
                    writeAnchor(buf, swing.to);
                    buf.writeVarInt(swing.tick);
                    buf.writeVarInt(swing.duration);
                    buf.writeDouble(swing.bend.x);
                    buf.writeDouble(swing.bend.y);
                    buf.writeDouble(swing.bend.z);
                }
            }
            buf.writeFloat(gait.compression);
            buf.writeBoolean(Double.isFinite(gait.hoverY));
            if (Double.isFinite(gait.hoverY)) {
                buf.writeDouble(gait.hoverY);
            }
        }, buf -> {
            int count = buf.readVarInt();
            // More than eight slots are rejected, which matches the eight-entry arrays in State.
            if (count < 0 || count > 8) throw new IllegalArgumentException("Too many mechanical arms");
            ArrayList<Optional<Swing>> result = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (!buf.readBoolean()) {
                    result.add(Optional.empty());
                    continue;
                }
                SurfaceClimbAbility.Anchor from = readAnchor(buf);
                SurfaceClimbAbility.Anchor to = readAnchor(buf);
                int tick = buf.readVarInt();
                int duration = buf.readVarInt();
                // Durations outside 1..40 ticks and ticks past the end are rejected; tick equal to
                // duration is allowed because a finished swing shows its end point.
                if (duration < 1 || duration > 40 || tick < 0 || tick > duration) {
                    throw new IllegalArgumentException("Invalid step phase");
                }
                Vec3 bend = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                // A bend that is non-finite or longer than 2 blocks (lengthSqr above 4) is
                // rejected.
                if (!Double.isFinite(bend.lengthSqr()) || bend.lengthSqr() > 4.0) {
                    throw new IllegalArgumentException("Invalid step bend");
                }
                result.add(Optional.of(new Swing(from, to, tick, duration, bend)));
            }
            float compression = buf.readFloat();
            if (!Float.isFinite(compression) || compression < 0.0F || compression > 1.0F) {
                throw new IllegalArgumentException("Invalid jump compression");
            }
            // A NaN read under the flag passes through as no altitude; only infinities fail the
            // check.
            double height = buf.readBoolean() ? buf.readDouble() : Double.NaN;
            if (!Double.isNaN(height) && !Double.isFinite(height)) {
                throw new IllegalArgumentException("Invalid support altitude");
            }
            return new Gait(result, compression, height);
        });

        public Gait {
            // List.copyOf makes the list immutable and rejects null elements, which is why empty
            // slots are Optional.empty.
            swings = List.copyOf(swings);
        }

        private static void writeAnchor(RegistryFriendlyByteBuf buf, SurfaceClimbAbility.Anchor anchor) {
            buf.writeDouble(anchor.point().x);
            buf.writeDouble(anchor.point().y);
            buf.writeDouble(anchor.point().z);
            // The face travels as its enum ordinal in one byte, and readAnchor maps it back
            // through Direction.values().
            buf.writeByte(anchor.face().ordinal());
        }

        private static SurfaceClimbAbility.Anchor readAnchor(RegistryFriendlyByteBuf buf) {
            Vec3 point = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            int face = buf.readUnsignedByte();
            // Any NaN or infinite coordinate makes lengthSqr non-finite, so one check covers all
            // three; face must index one of the six directions.
            if (!Double.isFinite(point.lengthSqr()) || face >= 6) {
                throw new IllegalArgumentException("Invalid mechanical contact");
            }
            return new SurfaceClimbAbility.Anchor(point, Direction.values()[face]);
        }
    }

    /**
     * Snapshot returned by view(): ability, contacts, gait and action frame, rebuilt on each
     * publish and on each client tick.
     */
    public record View(MechanicalArmsAbility ability, SurfaceClimbAbility.Frame frame, Gait gait, MechanicalArmActions.Frame actions) {
    }

    /**
     * Weak keys drop entries for entities that are no longer referenced; the leave-level and
     * server-stop listeners also remove entries explicitly.
     */
    private static final Map<LivingEntity, View> VIEWS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Fixed id of the gravity modifier, so it is added once and removed by id.
     */
    private static final Identifier GRAVITY = Identifier.parse("fenvilia:mechanical_arm_support");
    /**
     * The default returns null input, which stops the client half of tick after it refreshes the
     * view, until a reader is installed.
     */
    private static Function<LivingEntity, Input> clientInput = entity -> null;

    /**
     * A null result from the reader skips local movement for that entity.
     */
    public static void clientInput(Function<LivingEntity, Input> reader) {
        clientInput = reader;
    }

    /**
     * Returns null for an entity with no published or client-refreshed view.
     */
    public static View view(LivingEntity entity) {
        return VIEWS.get(entity);
    }

    /**
     * Mutable locomotion state of one ability instance, kept in its runtime's locomotion field.
     */
    static final class State {

        /**
         * Last tick's jump key, used to detect a fresh press.
         */
        boolean jumping;
        /**
         * True while the arms walk; false means they only brace or catch falls.
         */
        boolean mode;
        boolean launching;
        boolean awaitingLanding;
        boolean landingRecovery;
        /**
         * Starting far in the past means an early jump is never taken as the second of a double
         * jump (7-tick window); lastStep starts the same way, so stepping is allowed at once.
         */
        int lastJump = -100;
        int launchTick;
        /**
         * Remaining windup ticks before a launch, counting down from 6.
         */
        int windup;

        /**
         * The diagonal group that steps next, 0 or 1.
         */
        int nextPair;
        int lastStep = -100;
        /**
         * Tick of lastPosition, so observed can be averaged over skipped ticks.
         */
        int observedTick;
        Vec3 velocity = Vec3.ZERO;
        /**
         * Last surface-tangent forward, passed back into SurfaceClimbAbility.tangent on the next
         * move.
         */
        Vec3 forward;
        Vec3 lastPosition;
        /**
         * Per-tick velocity measured from position change rather than from delta movement.
         */
        Vec3 observed = Vec3.ZERO;
        double hoverY = Double.NaN;
        /**
         * Highest Y while airborne with no contacts, NaN when not tracking.
         */
        double airPeak = Double.NaN;
        double launchY = Double.NaN;
        /**
         * Largest drop measured in the current airtime; landed plays the landing sound when this
         * or the fall distance reaches 1.
         */
        double landingHeight;
        float compression;
        SurfaceClimbAbility.Frame frame = SurfaceClimbAbility.Frame.EMPTY;
        /**
         * These arrays are indexed by chain and hold eight slots, so a rig must have at most eight
         * chains, as the codec also requires.
         */
        final boolean[] acquired = new boolean[8];
        /**
         * Active swing per arm; a swinging arm has no contact in the frame.
         */
        final Swing[] steps = new Swing[8];
        /**
         * Last solved pose per arm, which seeds that arm's next solve.
         */
        final AppendageRig.Pose[] poses = new AppendageRig.Pose[8];
    }

    /**
     * A solved pose with the stretch scale reached by the last attempt.
     */
    private record Solved(AppendageRig.Pose pose, double stretch) {
    }

    /**
     * Number of arms that hold a contact in the frame.
     */
    public static int count(SurfaceClimbAbility.Frame frame) {
        return (int) frame.anchors().stream().filter(Optional::isPresent).count();
    }

    /**
     * Maps the entity position and a point one block along the face normal into model space and
     * negates their difference, giving a local direction that points into the surface.
     */
    private static Vec3 modelNormal(LivingEntity entity, Direction face) {
        Vec3 normal = Vec3.atLowerCornerOf(face.getUnitVec3i());
        return SurfaceClimbAbility.local(entity, entity.position().add(normal))
                .subtract(SurfaceClimbAbility.local(entity, entity.position())).normalize().scale(-1.0);
    }

    // Tries up to three increasingly stretched chains and keeps the closest pose if none reaches.
    private static Solved solve(LivingEntity entity, MechanicalArmsAbility arms, State state, int index, SurfaceClimbAbility.Anchor anchor) {
        // The chain and the solver work in model space, so the target is converted first.
        Vec3 target = SurfaceClimbAbility.local(entity, anchor.point());
        AppendageRig.Chain chain = arms.rig.chains().get(index);
        // The first attempt uses the stretch the kinematics estimate for this target, capped by
        // maxExtension.
        double extension = MechanicalArmKinematics.extension(chain, target, arms.maxExtension);
        AppendageRig.Pose best = null;
        double scale = extension;
        for (int attempt = 0; attempt < 3; attempt++) {
            AppendageRig.Pose candidate = MechanicalArmKinematics.solve(MechanicalArmKinematics.stretched(chain, scale), target,
                    modelNormal(entity, anchor.face()), state.poses[index], 48);
            if (best == null || candidate.error() < best.error()) {
                best = candidate;
            }
            if (candidate.reached()) {
                return new Solved(candidate, scale);
            }
            if (scale >= arms.maxExtension) {
                break;
            }
            // Each retry stretches by 15% plus 0.08: a start of 1.0 gives 1.23 and then about
            // 1.49, unless the cap is lower.
            scale = Math.min(arms.maxExtension, scale * 1.15 + 0.08);
        }
        return new Solved(best, scale);
    }

    private static Solved valid(LivingEntity entity, MechanicalArmsAbility arms, State state, int index, SurfaceClimbAbility.Anchor anchor,
            boolean separation) {
        Solved solved = solve(entity, arms, state, index, anchor);
        // The support check reuses this solved pose rather than solving again.
        if (!AppendageSupport.valid(entity, arms.rig, arms.supportRange, index, anchor, target -> solved.pose)) {
            return null;
        }
        if (separation) {
            // Reject poses whose segments come too close to another planted arm.
            for (int other = 0; other < arms.rig.chains().size(); other++) {
                // Only arms that took a contact earlier this tick (acquired) or hold one in the
                // last published frame count as obstacles.
                if (other == index || state.poses[other] == null
                        || !state.acquired[other]
                        && (other >= state.frame.anchors().size() || state.frame.anchors().get(other).isEmpty())) {
                    continue;
                }
                List<Vec3> p = solved.pose.points();
                List<Vec3> q = state.poses[other].points();
                // Comparison starts at index 2, so the segment from point 0 to point 1 of either
                // chain is never tested.
                for (int i = 2; i < p.size(); i++) {
                    for (int j = 2; j < q.size(); j++) {
                        Vec3 aStart = SurfaceClimbAbility.world(entity, p.get(i - 1));
                        Vec3 aEnd = SurfaceClimbAbility.world(entity, p.get(i));
                        Vec3 bStart = SurfaceClimbAbility.world(entity, q.get(j - 1));
                        Vec3 bEnd = SurfaceClimbAbility.world(entity, q.get(j));
                        // 0.07 is a squared distance, about 0.26 blocks between segments.
                        if (MechanicalArmKinematics.squaredDistanceSegmentSegment(aStart, aEnd, bStart, bEnd) < 0.07) {
                            return null;
                        }
                    }
                }
            }
        }
        return solved;
    }

    /**
     * A pose is clear only if it reached its target and no segment after the first crosses the
     * slightly inflated body box, leaves loaded chunks or hits a block collider.
     */
    private static boolean clearPose(LivingEntity entity, AppendageRig.Pose pose) {
        if (!pose.reached()) return false;
        List<Vec3> points = pose.points();
        for (int j = 2; j < points.size(); j++) {
            Vec3 from = SurfaceClimbAbility.world(entity, points.get(j - 1));
            Vec3 to = SurfaceClimbAbility.world(entity, points.get(j));
            // Inflating the box by 0.12 keeps segments from grazing the body.
            if (entity.getBoundingBox().inflate(0.12).clip(from, to).isPresent()
                    || !loaded(entity, from, to)) {
                return false;
            }
            if (entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                    .getType() == HitResult.Type.BLOCK) {
                return false;
            }
        }
        return true;
    }

    // Samples the swing at a quarter, half and three quarters and requires an unobstructed pose at each.
    private static boolean clearSwing(LivingEntity entity, MechanicalArmsAbility arms, State state, int index, Swing step) {
        AppendageRig.Chain chain = arms.rig.chains().get(index);
        AppendageRig.Pose seed = state.poses[index];
        for (double phase : new double[]{0.25, 0.5, 0.75}) {
            // The step is new, so tick is 0 and a partial of duration × phase makes point sample
            // exactly t = phase.
            Vec3 target = SurfaceClimbAbility.local(entity, step.point((float) (step.duration * phase)));
            Vec3 normal = modelNormal(entity, step.from.face()).lerp(modelNormal(entity, step.to.face()), phase);
            // Opposite faces lerp to zero at mid-swing, so the destination face is used instead.
            if (normal.lengthSqr() < 0.01) {
                normal = modelNormal(entity, step.to.face());
            }
            double stretch = MechanicalArmKinematics.extension(chain, target, arms.maxExtension);
            AppendageRig.Chain effective = MechanicalArmKinematics.stretched(chain, stretch);
            // The seed bulges by 0.12 × sin(π·phase): 0.12 at mid-swing and about 0.085 at the
            // quarters.
            AppendageRig.Pose walking = MechanicalArmKinematics.walkingSeed(effective, target, normal, seed, 0.12 * Math.sin(Math.PI * phase));
            AppendageRig.Pose pose = MechanicalArmKinematics.solve(effective, target, normal, walking, 64);
            if (!clearPose(entity, pose)) {
                return false;
            }
            // Each sample seeds the next, so the three poses follow one continuous motion.
            seed = pose;
        }
        return true;
    }

    private static boolean loaded(LivingEntity entity, Vec3 from, Vec3 to) {
        // Chunk coordinates come from floor and a 4-bit arithmetic shift, so x = -1.5 falls in
        // chunk -1 and x = 17.2 in chunk 1.
        int x0 = (int) Math.floor(Math.min(from.x, to.x)) >> 4;
        int x1 = (int) Math.floor(Math.max(from.x, to.x)) >> 4;
        int z0 = (int) Math.floor(Math.min(from.z, to.z)) >> 4;
        int z1 = (int) Math.floor(Math.max(from.z, to.z)) >> 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Every chunk column in the segment's XZ bounding rectangle must be loaded.
                if (!entity.level().hasChunkAt(new BlockPos(x << 4, 0, z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void candidate(LivingEntity entity, Vec3 from, Vec3 to, List<SurfaceClimbAbility.Anchor> out) {
        // A ray that touches an unloaded chunk adds nothing.
        if (!loaded(entity, from, to)) return;
        // Fluids are ignored, so contacts land only on collidable blocks.
        BlockHitResult hit = entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.getType() == HitResult.Type.BLOCK) {
            out.add(new SurfaceClimbAbility.Anchor(hit.getLocation(), hit.getDirection()));
        }
    }

    private static Vec3 desired(LivingEntity entity, MechanicalArmsAbility arms, State state, int index, Input input) {
        double side = Math.signum(arms.rig.chains().get(index).joints().getFirst().offset().x);
        // The world direction of local ±x is taken as the difference of two transformed points;
        // the root joint's x sign picks the side.
        Vec3 lateral = SurfaceClimbAbility.world(entity, new Vec3(side * 16.0, 0.0, 0.0))
                .subtract(SurfaceClimbAbility.world(entity, Vec3.ZERO)).normalize();
        // Forward follows body yaw with zero pitch, so looking up or down does not move the spots.
        Vec3 forward = Vec3.directionFromRotation(0.0F, entity.yBodyRot);
        // The lead puts the spot ahead in the walking direction, 1.75 speeds when walking or 1.25
        // when sprinting; speed already includes the sprint multiplier.
        Vec3 lead = heading(entity, input).scale(speed(arms, input) * (input.sprint() ? 1.25 : 1.75));
        // The first half of the chain indices aim 1.4 blocks ahead and the rest 1.4 behind; with
        // four chains, 0 and 1 are front arms.
        return entity.position().add(lateral.scale(1.45)).add(forward.scale(index < arms.rig.chains().size() / 2 ? 1.4 : -1.4)).add(lead);
    }

    private static SurfaceClimbAbility.Anchor find(LivingEntity entity, MechanicalArmsAbility arms, State state, int index, Input input) {
        return find(entity, arms, state, index, input, false);
    }

    private static SurfaceClimbAbility.Anchor find(LivingEntity entity, MechanicalArmsAbility arms, State state, int index, Input input,
            boolean groundOnly) {
        Vec3 root = SurfaceClimbAbility.world(entity, arms.rig.chains().get(index).joints().getFirst().offset());
        Vec3 desired = desired(entity, arms, state, index, input);
        ArrayList<SurfaceClimbAbility.Anchor> hits = new ArrayList<>();
        // Five vertical probes spaced 0.45 blocks around the desired spot, each running from one
        // block above the root down to supportRange below it.
        for (Vec3 offset : List.of(Vec3.ZERO, new Vec3(0.45, 0.0, 0.0), new Vec3(-0.45, 0.0, 0.0), new Vec3(0.0, 0.0, 0.45),
                new Vec3(0.0, 0.0, -0.45))) {
            Vec3 p = desired.add(offset);
            candidate(entity, new Vec3(p.x, root.y + 1.0, p.z), new Vec3(p.x, root.y - arms.supportRange, p.z), hits);
        }
        if (!groundOnly) {
            // Beyond the ground probes, rays go along the look vector, straight up, and at twelve
            // angles 30° apart, shifted 0.19 rad per arm so the arms sample different directions.
            Vec3 look = entity.getLookAngle();
            candidate(entity, root, root.add(look.scale(arms.supportRange)), hits);
            candidate(entity, root, root.add(0.0, arms.supportRange, 0.0), hits);
            for (int ray = 0; ray < 12; ray++) {
                double angle = ray * Math.PI / 6.0 + index * 0.19;
                // Before normalizing, the rays cycle through tilted up (0.8), tilted down (-0.4)
                // and level.
                Vec3 direction = new Vec3(Math.cos(angle), ray % 3 == 0 ? 0.8 : ray % 3 == 1 ? -0.4 : 0.0, Math.sin(angle)).normalize();
                candidate(entity, root, root.add(direction.scale(arms.supportRange)), hits);
            }
        }
        // Cost is the squared distance to the desired spot plus 0.04 × the squared reach from the
        // root: 1 block off and 2 from the root scores 1 + 0.16 = 1.16.
        hits.sort(Comparator.comparingDouble(hit -> hit.point().distanceToSqr(desired)
                + root.distanceToSqr(hit.point()) * 0.04));
        for (SurfaceClimbAbility.Anchor hit : hits) {
            // groundOnly keeps only upward faces, for bracing.
            if (groundOnly && hit.face() != Direction.UP) continue;
            // The cheapest hit that also keeps clear of other planted arms wins.
            if (valid(entity, arms, state, index, hit, true) != null) return hit;
        }
        return null;
    }

    public static void tick(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility arms, State state) {
        AbilityInstance<?> deployment = AbilityLookup.resolve(arms.deployment, DataContext.forAbility(entity, own));
        // Dead, removed, spectating or riding entities lose all contacts and state.
        if (!entity.isAlive() || entity.isRemoved() || entity.isSpectator() || entity.isPassenger()) {
            clear(entity, own);
            return;
        }
        if (entity.level().isClientSide()) {
            // With no deployment, or a deployment timer at or below zero, the client drops the
            // view and the gravity modifier.
            if (deployment == null || deployment.getAnimationTimerValue() <= 0) {
                VIEWS.remove(entity);
                gravity(entity, false);
                return;
            }
            // The client works from the server's synced frame and gait, not from its own contact
            // search.
            SurfaceClimbAbility.Frame frame = own.getOrDefault(FenviliaAbilities.APPENDAGE_FRAME.get(), SurfaceClimbAbility.Frame.EMPTY);
            Gait gait = own.getOrDefault(FenviliaAbilities.MECHANICAL_GAIT.get(), Gait.EMPTY);
            VIEWS.put(entity, new View(arms, frame, gait, MechanicalArmActions.frame(own)));
            Input input = clientInput.apply(entity);
            if (input == null) {
                return;
            }
            // Gravity is cancelled locally on the same terms the synced gait reflects: a hover
            // height and at least one contact.
            gravity(entity, arms.deployed(entity) && count(frame) > 0 && Double.isFinite(gait.hoverY));
            if (Double.isFinite(gait.hoverY)) state.hoverY = gait.hoverY;
            // Local movement needs two contacts, or one while shift is held to lower, the same
            // cases in which the server runs move.
            if (arms.deployed(entity) && Double.isFinite(gait.hoverY)
                    && (count(frame) >= 2 || count(frame) > 0 && input.shift()) && !MechanicalArmsAbility.blocked(entity)) {
                move(entity, arms, state, frame, input, gait.compression);
            }
            return;
        }
        if (!arms.deployed(entity)) {
            clear(entity, own);
            return;
        }
        // Only players supply input; other living entities stop here.
        Input input = entity instanceof ServerPlayer p ? p.getLastClientInput() : null;
        if (input == null) {
            return;
        }
        // Dividing by the ticks since the last run gives blocks per tick even when ticks were
        // skipped; the first run falls back to delta movement.
        state.observed = state.lastPosition == null ? entity.getDeltaMovement()
                : entity.position().subtract(state.lastPosition).scale(1.0 / Math.max(1, entity.tickCount - state.observedTick));
        state.lastPosition = entity.position();
        state.observedTick = entity.tickCount;
        // Airtime with no contacts: landingHeight keeps the largest of the fall distance, the drop
        // from the peak and the rise above the launch point.
        if (!entity.onGround() && count(state.frame) == 0) {
            state.airPeak = Double.isFinite(state.airPeak) ? Math.max(state.airPeak, entity.getY()) : entity.getY();
            state.landingHeight = Math.max(state.landingHeight, Math.max(entity.fallDistance, state.airPeak - entity.getY()));
            if (Double.isFinite(state.launchY)) {
                state.landingHeight = Math.max(state.landingHeight, state.airPeak - state.launchY);
            }
        } else if (entity.onGround() && (state.awaitingLanding || Double.isFinite(state.airPeak))) {
            // Touching ground after tracked airtime or a launch ends the tracking.
            landed(entity, own, arms, state, entity.fallDistance);
        }
        // While the deployment timer is under 20, the arms hold nothing and gravity stays normal.
        if (deployment != null && deployment.getAnimationTimerValue() < 20) {
            publish(entity, own, arms, state, SurfaceClimbAbility.Frame.EMPTY);
            gravity(entity, false);
            return;
        }
        // While blocked there is no stepping or jumping: arms keep only contacts that still solve,
        // without the separation check, and the entity is held still while any of them holds.
        if (MechanicalArmsAbility.blocked(entity)) {
            state.windup = 0;
            state.compression = 0.0F;
            ArrayList<Optional<SurfaceClimbAbility.Anchor>> kept = new ArrayList<>();
            for (int index = 0; index < arms.rig.chains().size(); index++) {
                Optional<SurfaceClimbAbility.Anchor> old = index < state.frame.anchors().size() ? state.frame.anchors().get(index)
                        : Optional.empty();
                kept.add(old.isPresent() && valid(entity, arms, state, index, old.get(), false) != null ? old : Optional.empty());
            }
            SurfaceClimbAbility.Frame frame = new SurfaceClimbAbility.Frame(kept);
            publish(entity, own, arms, state, frame);
            gravity(entity, count(frame) > 0 && Double.isFinite(state.hoverY));
            if (count(frame) > 0) entity.setDeltaMovement(Vec3.ZERO);
            return;
        }

        // Rising edge: true only on the first tick the jump key is down.
        boolean jump = input.jump() && !state.jumping;
        state.jumping = input.jump();
        // Shift leaves walking for bracing, except while the entity hovers on arms above the
        // ground; there shift falls through so move can lower the hover.
        if (input.shift() && (!state.mode || count(state.frame) == 0 || entity.onGround()
                || entity.getY() <= AppendageSupport.groundHeight(state.frame) + 0.06)) {
            state.mode = false;
            state.launching = false;
            state.windup = 0;
            state.compression = 0.0F;
            brace(entity, own, arms, state);
            return;
        }
        if (jump) {
            // A second jump in mid-air switches to arm walking; while walking, jump winds up a launch.
            if (!state.mode && !entity.onGround() && entity.tickCount - state.lastJump <= 7) {
                state.mode = true;
                state.landingRecovery = false;
                // A NaN hover makes move start the hover 1.5 above the ground.
                state.hoverY = Double.NaN;
            } else if (state.mode && count(state.frame) >= 2 && state.windup == 0 && !state.launching) {
                // A windup needs two planted arms and no launch in progress.
                state.windup = 6;
                MechanicalArmAudio.play(entity, own, arms, "jump_load", entity.position().add(0.0, 1.0, 0.0));
            }
            state.lastJump = entity.tickCount;
        }
        if (state.windup > 0) {
            // Compression ramps 1/6 per tick: windup 6 gives 1/6 and windup 1 gives 1.0, so on
            // uninterrupted ticks the launch fires on the sixth tick, counting the press.
            state.compression = 1.0F - (state.windup - 1) / 6.0F;
            if (--state.windup == 0) {
                launch(entity, own, arms, state, input);
                return;
            }
        } else state.compression = 0.0F;

        if (state.launching) {
            int elapsed = entity.tickCount - state.launchTick;
            // For two ticks after launch, and while still rising freely, the arms stay off so they
            // do not grab during the ascent.
            if (elapsed < 2 || state.observed.y > 0.015 && !entity.onGround() && entity.fallDistance < 0.1) {
                return;
            }
            state.launching = false;
        }

        // Outside walking mode the arms only catch falls: airborne, with a fall distance of at
        // least 0.6 or sinking faster than 0.2 blocks per tick.
        boolean catching = !state.mode && (entity.fallDistance >= 0.6 || state.observed.y < -0.2) && !entity.onGround();
        if (!state.mode && !catching) {
            brace(entity, own, arms, state);
            return;
        }
        // Also runs in walking mode, whenever the entity falls and free reports fewer than two
        // arms.
        if ((entity.fallDistance > 0.6 || state.observed.y < -0.2) && MechanicalArmActions.free(own) < 2) {
            MechanicalArmActions.safety(entity, own);
        }

        // acquired is rebuilt in this loop, so separation counts arms settled earlier in this tick
        // or planted in the last frame.
        Arrays.fill(state.acquired, false);
        ArrayList<Optional<SurfaceClimbAbility.Anchor>> anchors = new ArrayList<>();
        for (int index = 0; index < arms.rig.chains().size(); index++) {
            // Arms busy with actions lose their swing, pose and contact.
            if (MechanicalArmActions.busy(own, index)) {
                state.steps[index] = null;
                state.poses[index] = null;
                anchors.add(Optional.empty());
                continue;
            }
            SurfaceClimbAbility.Anchor previous = index < state.frame.anchors().size() ? state.frame.anchors().get(index).orElse(null)
                    : null;
            if (previous != null) {
                // Existing contacts are rechecked without separation, so planted arms are not
                // pushed off by each other.
                Solved solved = valid(entity, arms, state, index, previous, false);
                if (solved == null) {
                    previous = null;
                } else {
                    state.poses[index] = solved.pose;
                }
            }
            if (state.steps[index] != null) {
                Swing step = state.steps[index].advance();
                state.steps[index] = step;
                // A finished swing plants on its destination only if it still solves; otherwise
                // the arm is left free and may search below.
                if (step.tick >= step.duration) {
                    if (valid(entity, arms, state, index, step.to, false) != null) {
                        previous = step.to;
                    }
                    state.steps[index] = null;
                }
            }
            // Searches are staggered to every third tick per arm, offset by index, except when
            // jumping, catching or standing on the ground.
            if (previous == null && state.steps[index] == null
                    && (jump || catching || entity.onGround() || (entity.tickCount + index) % 3 == 0)) {
                previous = find(entity, arms, state, index, input);
            }
            if (previous != null) {
                // Re-solving stores a fresh pose for the chosen contact.
                Solved solved = valid(entity, arms, state, index, previous, false);
                if (solved != null) {
                    state.poses[index] = solved.pose;
                }
            }
            anchors.add(Optional.ofNullable(previous));
            state.acquired[index] = previous != null;
        }

        // Alternating pairs of planted arms step towards their desired spots, keeping at least two planted.
        int planted = (int) anchors.stream().filter(Optional::isPresent).count();
        boolean swinging = Arrays.stream(state.steps).anyMatch(Objects::nonNull);
        // Stepping needs three planted arms, no swing in flight, no windup and two ticks since the
        // last step began.
        if (!input.shift() && !swinging && planted >= 3 && state.windup == 0 && entity.tickCount - state.lastStep >= 2) {
            // The budget keeps two arms planted: 3 planted allow 1 step, 4 or more allow 2.
            int budget = Math.min(2, planted - 2);
            boolean walked = heading(entity, input).lengthSqr() > 0.01;
            for (int index = 0; index < arms.rig.chains().size() && budget > 0; index++) {
                // (index/2 + index%2) % 2 splits the arms into diagonal groups: 0, 3, 4, 7 in
                // group 0 and 1, 2, 5, 6 in group 1.
                if ((index / 2 + index % 2) % 2 != state.nextPair || anchors.get(index).isEmpty()) {
                    continue;
                }
                SurfaceClimbAbility.Anchor old = anchors.get(index).get();
                // Horizontal squared error; standing still, an arm within about 1.41 blocks (error
                // below 2) stays put.
                double error = old.point().multiply(1.0, 0.0, 1.0).distanceToSqr(desired(entity, arms, state, index, input).multiply(1.0, 0.0, 1.0));
                if (!walked && error < 2.0) {
                    continue;
                }
                SurfaceClimbAbility.Anchor next = find(entity, arms, state, index, input);
                // New spots closer than about 0.55 blocks (0.3 squared) are not worth a step.
                if (next == null || next.point().distanceToSqr(old.point()) < 0.3) {
                    continue;
                }
                Vec3 normal = Vec3.atLowerCornerOf(old.face().getUnitVec3i());
                Vec3 outward = old.point().subtract(entity.position());
                // The direction from the body to the old contact, flattened onto the surface
                // plane, so the swing bows away from the body.
                outward = outward.subtract(normal.scale(outward.dot(normal))).normalize();
                // Bend grows 0.08 per block of step length within 0.15 to 0.5; a sprinting step
                // takes 4 ticks instead of 6.
                Swing step = new Swing(old, next, 0, input.sprint() ? 4 : 6,
                        outward.scale(Math.clamp(0.15 + old.point().distanceTo(next.point()) * 0.08, 0.15, 0.5)));
                if (clearSwing(entity, arms, state, index, step)) {
                    state.steps[index] = step;
                    // The stepping arm leaves the frame until its swing ends.
                    state.acquired[index] = false;
                    anchors.set(index, Optional.empty());
                    budget--;
                    state.lastStep = entity.tickCount;
                }
            }
            // Groups switch only when at least one arm of this group started a step.
            if (budget < Math.min(2, planted - 2)) {
                state.nextPair = 1 - state.nextPair;
            }
        }

        SurfaceClimbAbility.Frame frame = new SurfaceClimbAbility.Frame(anchors, catching);
        // A first contact after none, while catching, after a launch or while sinking fast, counts
        // as a landing: the hover starts at the current height but at least 0.06 above the ground,
        // and horizontal speed carries over.
        if (count(frame) > 0 && count(state.frame) == 0 && (catching || state.awaitingLanding || state.observed.y < -0.2)) {
            landed(entity, own, arms, state, entity.fallDistance);
            state.landingRecovery = true;
            state.hoverY = Math.max(entity.getY(), AppendageSupport.groundHeight(frame) + 0.06);
            state.velocity = new Vec3(state.observed.x, 0.0, state.observed.z);
        }
        gravity(entity, count(frame) > 0);
        if (count(frame) > 0) {
            if (catching) {
                state.mode = true;
            }
            // A single arm pins the entity in place; with shift held, one arm still runs move so
            // the entity can lower.
            if (count(frame) < 2 && !input.shift()) {
                entity.setDeltaMovement(Vec3.ZERO);
                entity.resetFallDistance();
            } else {
                move(entity, arms, state, frame, input, state.compression);
            }
        } else {
            // With no contacts, no carried velocity is left for the next grab.
            state.velocity = Vec3.ZERO;
        }
        publish(entity, own, arms, state, frame);
    }

    // Out of walking mode at most one free arm rests on an upward face, if the actions need a brace.
    private static void brace(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility arms, State state) {
        // Bracing drops every swing and any hover, so walking later starts fresh.
        Arrays.fill(state.steps, null);
        Arrays.fill(state.acquired, false);
        state.hoverY = Double.NaN;
        state.velocity = Vec3.ZERO;
        ArrayList<Optional<SurfaceClimbAbility.Anchor>> anchors = new ArrayList<>(Collections.nCopies(arms.rig.chains().size(), Optional.empty()));
        // Without a brace request, every arm is released.
        if (MechanicalArmActions.needsBrace(own)) {
            MechanicalArmActions.reserveBrace(entity, own);
            for (int index = 0; index < arms.rig.chains().size(); index++) {
                if (MechanicalArmActions.busy(own, index)) {
                    continue;
                }
                SurfaceClimbAbility.Anchor old = index < state.frame.anchors().size() ? state.frame.anchors().get(index).orElse(null) : null;
                // An existing upward contact is preferred over a new search, so a brace stays on
                // the same spot.
                Solved kept = old != null && old.face() == Direction.UP ? valid(entity, arms, state, index, old, false) : null;
                if (kept != null) {
                    state.poses[index] = kept.pose;
                    anchors.set(index, Optional.of(old));
                    break;
                }
                // Otherwise the search uses ground faces only and, with empty input, no lead.
                SurfaceClimbAbility.Anchor anchor = find(entity, arms, state, index, Input.EMPTY, true);
                if (anchor != null) {
                    state.poses[index] = valid(entity, arms, state, index, anchor, false).pose;
                    anchors.set(index, Optional.of(anchor));
                    break;
                }
            }
        }
        // Arms without a contact lose their pose, so they neither count in separation nor seed a
        // stale solve.
        for (int index = 0; index < anchors.size(); index++) {
            if (anchors.get(index).isEmpty()) {
                state.poses[index] = null;
            }
        }
        publish(entity, own, arms, state, new SurfaceClimbAbility.Frame(anchors));
        // Bracing never cancels gravity.
        gravity(entity, false);
    }

    private static void landed(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility arms, State state, double fall) {
        // The landing sound needs 1 block of fall distance or tracked drop; all airtime tracking
        // then resets.
        if (Math.max(fall, state.landingHeight) >= 1.0) {
            MechanicalArmAudio.play(entity, own, arms, "landing", entity.position());
        }
        state.launchY = Double.NaN;
        state.airPeak = Double.NaN;
        state.landingHeight = 0.0;
        state.awaitingLanding = false;
    }

    private static void launch(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility arms, State state, Input input) {
        MechanicalArmAudio.play(entity, own, arms, "launch", entity.position());
        // Airtime tracking starts at the launch height, so the rise of the arc counts toward
        // landingHeight.
        state.airPeak = state.launchY = entity.getY();
        state.landingHeight = 0.0;
        state.awaitingLanding = true;
        state.launching = true;
        state.launchTick = entity.tickCount;
        state.compression = 0.0F;
        // All swings and contacts are dropped, and the empty frame is published before the
        // velocity is set.
        Arrays.fill(state.steps, null);
        publish(entity, own, arms, state, SurfaceClimbAbility.Frame.EMPTY);
        gravity(entity, false);
        float bonus = 0.0F;
        // The strongest enabled leap ability adds its velocity to the launch.
        for (AbilityInstance<AgilityLeapAbility> leap : AbilityLookup.enabledInstances(entity, FenviliaAbilities.AGILITY_LEAP.get())) {
            bonus = Math.max(bonus, leap.getAbility().velocity(entity));
        }
        // heading is near zero when no direction key is held, so the flattened look direction is
        // used.
        Vec3 direction = heading(entity, input);
        if (direction.lengthSqr() < 0.01) {
            direction = entity.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        }
        // Horizontal speed is (2.7 + bonus) × 1.3 and vertical 1.1 + 0.2 × bonus: with no bonus
        // that is 3.51 and 1.1 blocks per tick.
        entity.setDeltaMovement(direction.scale((2.7 + bonus) * 1.3).add(0.0, 1.1 + bonus * 0.2, 0.0));
        // A velocity set on the server is pushed straight to the player's client, which runs that
        // player's own movement.
        entity.hurtMarked = true;
        if (entity instanceof ServerPlayer p) {
            p.connection.send(new ClientboundSetEntityMotionPacket(entity));
        }
    }

    private static Vec3 heading(LivingEntity entity, Input input) {
        // Flattened look and its right-hand side (look × up); facing +z, right is -x.
        Vec3 look = entity.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        // Opposite keys cancel, and normalizing makes diagonals as fast as a single key.
        return look.scale((input.forward() ? 1 : 0) - (input.backward() ? 1 : 0)).add(right.scale((input.right() ? 1 : 0) - (input.left() ? 1 : 0)))
                .normalize();
    }

    public static double speed(MechanicalArmsAbility arms, Input input) {
        return arms.speed * (input.sprint() ? arms.sprintMultiplier : 1.0);
    }

    private static void move(LivingEntity entity, MechanicalArmsAbility arms, State state, SurfaceClimbAbility.Frame frame, Input input,
            float compression) {
        // The surface normal and the ground height come from the contacts, judged at the entity's
        // height.
        Vec3 normal = AppendageSupport.normal(frame, entity.getY());
        // Forward comes from tangent on the look, the normal and the last forward, and is stored
        // for the next call.
        Vec3 forward = SurfaceClimbAbility.tangent(entity.getLookAngle(), normal, state.forward);
        state.forward = forward;
        double f = (input.forward() ? 1 : 0) - (input.backward() ? 1 : 0);
        double side = (input.right() ? 1 : 0) - (input.left() ? 1 : 0);
        Vec3 target = forward.scale(f).add(forward.cross(normal).normalize().scale(side));
        // Diagonal input has length √2 and is scaled back to 1.
        if (target.lengthSqr() > 1.0) {
            target = target.normalize();
        }
        target = target.scale(speed(arms, input));
        double floor = AppendageSupport.groundHeight(frame);
        // On upward-facing support, height is steered toward hoverY rather than following the
        // surface.
        if (normal.y > 0.5 && Double.isFinite(floor)) {
            if (!Double.isFinite(state.hoverY)) state.hoverY = floor + 1.5;
            // Only the server changes the hover; the client uses the synced value.
            if (!entity.level().isClientSide()) {
                // Shift lowers the hover 0.35 per tick, never below the ground height.
                if (input.shift()) state.hoverY = Math.max(floor, state.hoverY - 0.35);
                else {
                    double climb = f * entity.getLookAngle().y * speed(arms, input);
                    // Looking steeply up or down (|look.y| > 0.5) while moving forward or back
                    // raises or lowers the hover by the pitch's share of the speed.
                    if (Math.abs(entity.getLookAngle().y) > 0.5 && compression == 0.0F && climb != 0.0) {
                        state.hoverY += climb;
                        if (climb > 0.0) state.landingRecovery = false;
                    }
                    // The floor is 1.5 above ground normally and 0.06 while recovering from a
                    // landing, so a caught fall does not snap upward.
                    state.hoverY = Math.max(floor + (state.landingRecovery ? 0.06 : 1.5), state.hoverY);
                }
            }
            // Windup lowers the body by up to 0.3: hover 65.5 at Y 64.5 gives a vertical target of
            // 0.5, or 0.35 at full compression.
            double desiredHeight = state.hoverY - 0.3 * compression;
            // Each tick closes half the height gap, limited to 0.4 down and 0.65 up.
            target = new Vec3(target.x, Math.clamp((desiredHeight - entity.getY()) * 0.5, -0.4, 0.65), target.z);
        } else state.hoverY = entity.getY();
        // Shift stops horizontal motion; with no ground height the entity sinks 0.35 per tick.
        if (input.shift()) target = new Vec3(0.0, Double.isFinite(floor) ? target.y : -0.35, 0.0);
        // During windup, horizontal motion slows to a fifth.
        if (compression > 0.0F) target = new Vec3(target.x * 0.2, target.y, target.z * 0.2);
        // Velocity moves 45% of the way toward the target each tick, which smooths starts and
        // stops.
        state.velocity = state.velocity.lerp(target, 0.45);
        entity.setDeltaMovement(state.velocity);
        entity.resetFallDistance();
    }

    private static void publish(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility arms, State state, SurfaceClimbAbility.Frame frame) {
        // Audio compares the old and new frames, so it runs before state.frame is replaced.
        MechanicalArmAudio.contacts(entity, own, arms, state.frame, frame);
        state.frame = frame;
        ArrayList<Optional<Swing>> steps = new ArrayList<>();
        for (int index = 0; index < arms.rig.chains().size(); index++) steps.add(Optional.ofNullable(state.steps[index]));
        Gait gait = new Gait(steps, state.compression, state.hoverY);
        VIEWS.put(entity, new View(arms, frame, gait, MechanicalArmActions.frame(own)));
        // Each synced value is written only when it differs from the stored one.
        if (!frame.equals(own.getOrDefault(FenviliaAbilities.APPENDAGE_FRAME.get(), SurfaceClimbAbility.Frame.EMPTY))) {
            own.set(FenviliaAbilities.APPENDAGE_FRAME.get(), frame);
        }
        if (!gait.equals(own.getOrDefault(FenviliaAbilities.MECHANICAL_GAIT.get(), Gait.EMPTY))) {
            own.set(FenviliaAbilities.MECHANICAL_GAIT.get(), gait);
        }
    }

    // A total multiplier of -1 cancels gravity while the arms carry the entity.
    private static void gravity(LivingEntity entity, boolean on) {
        AttributeInstance attr = entity.getAttribute(Attributes.GRAVITY);
        if (attr == null) {
            return;
        }
        if (!on) {
            attr.removeModifier(GRAVITY);
        } else if (!attr.hasModifier(GRAVITY)) {
            // A transient modifier is not saved with the entity.
            attr.addTransientModifier(new AttributeModifier(GRAVITY, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    public static void clear(LivingEntity entity, AbilityInstance<?> own) {
        VIEWS.remove(entity);
        gravity(entity, false);
        // The cast requires the ability's state to be a MechanicalArmsAbility.Runtime.
        MechanicalArmsAbility.Runtime runtime = (MechanicalArmsAbility.Runtime) own.getState();
        State state = runtime.locomotion;
        // Audio is told every contact ended before the frame is emptied.
        MechanicalArmAudio.contacts(entity, own, (MechanicalArmsAbility) own.getAbility(), state.frame, SurfaceClimbAbility.Frame.EMPTY);
        state.frame = SurfaceClimbAbility.Frame.EMPTY;
        state.launchY = Double.NaN;
        state.airPeak = Double.NaN;
        state.landingHeight = 0.0;
        state.awaitingLanding = false;
        state.landingRecovery = false;
        state.launching = false;
        state.mode = false;
        state.windup = 0;
        state.compression = 0.0F;
        state.hoverY = Double.NaN;
        state.velocity = Vec3.ZERO;
        Arrays.fill(state.steps, null);
        Arrays.fill(state.poses, null);
        Arrays.fill(state.acquired, false);
        // Only the server resets the synced data.
        if (!entity.level().isClientSide()) {
            own.set(FenviliaAbilities.APPENDAGE_FRAME.get(), SurfaceClimbAbility.Frame.EMPTY);
            own.set(FenviliaAbilities.MECHANICAL_GAIT.get(), Gait.EMPTY);
        }
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // Leaving a level drops the view and the gravity modifier, so neither stays behind with
        // the entity.
        bus.addListener((EntityLeaveLevelEvent event) -> {
            if (event.getEntity() instanceof LivingEntity entity) {
                VIEWS.remove(entity);
                gravity(entity, false);
            }
        });
        // Server stop clears every remaining view.
        bus.addListener((ServerStoppedEvent event) -> VIEWS.clear());
        // Deployed arms catch a fall when any of them finds a hold, cancelling the fall damage.
        bus.addListener(EventPriority.HIGH, (LivingFallEvent event) -> {
            LivingEntity entity = event.getEntity();
            // Holding shift, blocked arms or an earlier cancel let the fall land normally.
            if (event.isCanceled() || entity.isShiftKeyDown() || MechanicalArmsAbility.blocked(entity)) {
                return;
            }
            for (AbilityInstance<MechanicalArmsAbility> own : AbilityLookup.instances(entity, MechanicalArmsAbility.class)) {
                if (!own.isEnabled() || !own.getAbility().deployed(entity)) {
                    continue;
                }
                MechanicalArmsAbility.Runtime runtime = (MechanicalArmsAbility.Runtime) own.getState();
                State state = runtime.locomotion;
                ArrayList<Optional<SurfaceClimbAbility.Anchor>> anchors = new ArrayList<>();
                for (int index = 0; index < own.getAbility().rig.chains().size(); index++) {
                    // Every arm searches with empty input, so its spot has no lead.
                    anchors.add(Optional.ofNullable(find(entity, own.getAbility(), state, index, Input.EMPTY)));
                }
                SurfaceClimbAbility.Frame frame = new SurfaceClimbAbility.Frame(anchors, true);
                if (count(frame) > 0) {
                    landed(entity, own, own.getAbility(), state, event.getDistance());
                    state.mode = true;
                    state.launching = false;
                    state.landingRecovery = true;
                    state.hoverY = Math.max(entity.getY(), AppendageSupport.groundHeight(frame) + 0.06);
                    state.velocity = entity.getDeltaMovement().multiply(1.0, 0.0, 1.0);
                    entity.setDeltaMovement(state.velocity);
                    publish(entity, own, own.getAbility(), state, frame);
                    gravity(entity, true);
                    // The damage is removed through a zero multiplier rather than by cancelling
                    // the event.
                    event.setDamageMultiplier(0.0F);
                    entity.resetFallDistance();
                    // Only the first deployed instance that finds a hold catches the fall.
                    break;
                }
            }
        });
    }
}
