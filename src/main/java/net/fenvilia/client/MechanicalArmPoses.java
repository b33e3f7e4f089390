/*
 * Computes per-arm joint angles and blend values for mechanical arms and serves them to model
 * queries through read, which register hands to AppendageQueries. State is cached per living
 * entity in a weak map, with two lanes per entity so native Palladium sampling and other contexts
 * keep separate smoothing. read recomputes a lane through update only when tick, partial tick,
 * view or root inverse change. update turns swings, anchors and action points into model-space tip
 * targets, solves each chain with MechanicalArmKinematics and eases grip, contact, spin and
 * compression with Blend. register also hooks render state, movement input and cache cleanup.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.fenvilia.mixin.ClientInputAccess;
import net.fenvilia.power.appendage.AppendageQueries;
import net.fenvilia.power.appendage.AppendageRig;
import net.fenvilia.power.appendage.MechanicalArmActions;
import net.fenvilia.power.appendage.MechanicalArmKinematics;
import net.fenvilia.power.appendage.MechanicalArmLocomotion;
import net.fenvilia.power.appendage.MechanicalArmsAbility;
import net.fenvilia.power.appendage.SurfaceClimbAbility;
import net.threetag.palladium.client.animation.ModelAnimationDefinition;
import net.threetag.palladium.logic.molang.EntityContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Publishes mechanical-arm frames through Palladium's model queries. */
public final class MechanicalArmPoses {
    /**
     * Weak keys let entries disappear once an entity is unreachable; register also removes them on
     * level leave and logout.
     */
    private static final Map<LivingEntity, Pose> CACHE = new WeakHashMap<>();
    // Duration of the grip fade, in ticks.
    private static final double FADE_TICKS = 6.0;

    /**
     * Smoothstep ease from a start value to a goal over duration ticks. With duration 6 and began
     * 10, now 11.5 gives linear 0.25 and eased 0.15625, and now 13 gives 0.5.
     */
    private static final class Blend {
        final double duration;
        double from, goal, began;

        Blend(double duration) { this.duration = duration; }

        double value(double now) {
            var linear = Math.clamp((now - began) / duration, 0.0, 1.0);
            var t = linear * linear * (3.0 - 2.0 * linear);
            return from + (goal - from) * t;
        }

        /**
         * Repeating the current goal does nothing, so calling this every update does not restart
         * the fade. A new goal starts from the value shown at that moment, which avoids a jump
         * mid-fade. update passes the whole tick here and the fractional time to value.
         */
        void target(double value, double now) {
            if (value == goal) return;
            from = value(now);
            goal = value;
            began = now;
        }
    }

    private static final class Lane {
        /**
         * MIN_VALUE and NaN mark a lane that was never updated, so the first read always
         * recomputes and its delta is 0.
         */
        int tick = Integer.MIN_VALUE;
        float partial;
        /**
         * phase holds the eased gait compression that axis 4 returns.
         */
        double time = Double.NaN, phase;
        MechanicalArmLocomotion.View view; // View the lane was last solved for.
        Matrix4f inverse; // Root inverse the lane was last solved against.
        final AppendageRig.Pose[] solutions;
        /**
         * Per-arm arrays are indexed by chain; lengths and stretch hold the length scale the last
         * reached solution used.
         */
        final double[] spin, spinAngle, lengths, grip, contact, stretch, precision, closed, swingPhase;
        final double[][][] renderedAngles;
        final Blend[] spinBlend, gripBlend, contactBlend;
        final Blend compression = new Blend(1.0);
        final Vec3[] targets, directions, actionPoints;
        final MechanicalArmLocomotion.Swing[] swingCache;

        /**
         * Spin fades over 3 ticks, grip over FADE_TICKS and contact over 2; lengths start at scale
         * 1.0.
         */
        Lane(int arms) {
            spin = new double[arms];
            spinAngle = new double[arms];
            spinBlend = new Blend[arms];
            solutions = new AppendageRig.Pose[arms];
            targets = new Vec3[arms];
            directions = new Vec3[arms];
            actionPoints = new Vec3[arms];
            precision = new double[arms];
            closed = new double[arms];
            swingPhase = new double[arms];
            swingCache = new MechanicalArmLocomotion.Swing[arms];
            renderedAngles = new double[arms][][];
            lengths = new double[arms];
            grip = new double[arms];
            contact = new double[arms];
            stretch = new double[arms];
            gripBlend = new Blend[arms];
            contactBlend = new Blend[arms];
            for (var arm = 0; arm < arms; arm++) {
                spinBlend[arm] = new Blend(3.0);
                lengths[arm] = stretch[arm] = 1.0;
                gripBlend[arm] = new Blend(FADE_TICKS);
                contactBlend[arm] = new Blend(2.0);
            }
        }
    }

    /**
     * Owns the rig's chain count, so both lanes are sized to it. read replaces the whole Pose when
     * a different ability instance appears.
     */
    private static final class Pose {
        final MechanicalArmsAbility owner;
        final Lane nativeLane, fallbackLane;

        Pose(MechanicalArmsAbility owner) {
            this.owner = owner;
            nativeLane = new Lane(owner.rig.chains().size());
            fallbackLane = new Lane(owner.rig.chains().size());
        }
    }

    /**
     * Pairs a solved pose with the length scale it was solved at.
     */
    private record Solved(AppendageRig.Pose pose, double scale) {}

    private MechanicalArmPoses() {}

    /** axis: 0-2 joint rotation x/y/z, 3 grip, 4 gait compression, 5 stretch,
     * 9 contact, 10 precision, 11 closed, 12 spin multiplier, 13 spin angle (degrees).
     * Other axes read 0. */
    public static float read(LivingEntity entity, int chain, int joint, int axis, float partial, EntityContext context) {
        // A null view keeps any existing pose, so the last smoothed values still read. Only a
        // non-null view with a new ability rebuilds.
        var view = MechanicalArmLocomotion.view(entity);
        var pose = CACHE.get(entity);
        // A new ability instance gets a fresh pose with its own rig.
        if (view != null && (pose == null || pose.owner != view.ability())) {
            pose = new Pose(view.ability());
            CACHE.put(entity, pose);
        }
        // Defaults for an entity without a pose or an out-of-range chain: stretch reads 1.0,
        // meaning rest length, and every other axis reads 0.
        if (pose == null) return axis == 5 ? 1.0F : 0.0F;
        if (chain < 0 || chain >= pose.owner.rig.chains().size()) return axis == 5 ? 1.0F : 0.0F;
        // A NaN or infinite partial tick becomes 0; anything else is clamped to 0..1.
        partial = Float.isFinite(partial) ? Math.clamp(partial, 0.0F, 1.0F) : 0.0F;
        // Native and fallback sampling keep separate lanes.
        var nativePose = context instanceof ModelAnimationDefinition;
        var lane = nativePose ? pose.nativeLane : pose.fallbackLane;
        // Results are reused while tick, partial tick, view and root transform stay the same.
        var inverse = nativeRootInverse(context, pose.owner.rig.modelRoot());
        if (lane.tick != entity.tickCount || lane.partial != partial || !Objects.equals(lane.view, view)
                || lane.inverse == null || !lane.inverse.equals(inverse))
            update(entity, pose.owner, lane, view, partial, inverse);
        // Scalar axes ignore joint and come straight from the lane's per-arm arrays.
        if (axis == 3) return (float) lane.grip[chain];
        if (axis == 4) return (float) lane.phase;
        if (axis == 5) return (float) lane.stretch[chain];
        if (axis == 9) return (float) lane.contact[chain];
        if (axis == 10) return (float) lane.precision[chain];
        if (axis == 11) return (float) lane.closed[chain];
        if (axis == 12) return (float) lane.spin[chain];
        if (axis == 13) return (float) lane.spinAngle[chain];
        // Rotation axes need a valid joint index; anything else reads 0.
        if (axis < 0 || axis > 2 || joint < 0 || joint >= pose.owner.rig.chains().get(chain).joints().size()) return 0.0F;
        // Until a chain has reached a target once, its joints read the rig's rest rotation.
        if (lane.solutions[chain] == null) {
            var rest = pose.owner.rig.chains().get(chain).joints().get(joint).rotation();
            return (float) (axis == 0 ? rest.x : axis == 1 ? rest.y : rest.z);
        }
        // renderedAngles is filled in the same step that first stores a solution, so it is present
        // here.
        return (float) lane.renderedAngles[chain][joint][axis];
    }

    private static void update(LivingEntity entity, MechanicalArmsAbility owner, Lane lane,
            MechanicalArmLocomotion.View view, float partial, Matrix4f inverse) {
        // delta is the time since this lane's last update, 0 on the first update and never
        // negative.
        var now = (double) entity.tickCount + partial;
        var delta = Double.isFinite(lane.time) ? Math.max(0.0, now - lane.time) : 0.0;
        var body = entity.getPosition(partial);
        var rotation = Math.toRadians(Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot));
        var cosine = Math.cos(rotation);
        var sine = Math.sin(rotation);
        // Converts world distances to model units; an entity scale of 1.0 gives about 17.07.
        var scale = 16.0 / (0.9375 * entity.getScale());
        for (var arm = 0; arm < lane.solutions.length; arm++) {
            var anchor = view != null && arm < view.frame().anchors().size()
                    ? view.frame().anchors().get(arm) : Optional.<SurfaceClimbAbility.Anchor>empty();
            var liveSwing = view != null && arm < view.gait().swings().size()
                    ? view.gait().swings().get(arm) : Optional.<MechanicalArmLocomotion.Swing>empty();
            var incoming = liveSwing.orElse(null);
            var previous = lane.swingCache[arm];
            // Swings are matched by their endpoints. The same swing delivered again only refreshes
            // the cache, so its tick updates without resetting the phase.
            if (incoming != null && (previous == null || !previous.from().equals(incoming.from())
                    || !previous.to().equals(incoming.to()))) {
                // A new swing restarts its animation.
                lane.swingPhase[arm] = 0.0;
                previous = lane.swingCache[arm] = incoming;
            } else if (incoming != null) {
                previous = lane.swingCache[arm] = incoming;
            }
            var swing = previous;
            if (swing != null) {
                // While the swing is live, its phase is capped by the server tick; once it ends,
                // the animation runs on to its full duration.
                var swingDuration = incoming == null ? swing.duration() : Math.min(swing.duration(), incoming.tick() + 1.0);
                lane.swingPhase[arm] = Math.min(
                        swingDuration,
                        lane.swingPhase[arm] + delta);
                if (incoming == null && lane.swingPhase[arm] >= swing.duration())
                    previous = lane.swingCache[arm] = null;
                else previous = swing;
            }
            swing = previous;
            // An arm counts as planted only when it has an anchor and no swing is animating.
            var planted = swing == null && anchor.isPresent();
            var targetPoint = (Vec3) null;
            var outward = (Vec3) null;
            if (swing != null) {
                var transfer = new MechanicalArmLocomotion.Swing(swing.from(), swing.to(), 0, swing.duration(), swing.bend());
                targetPoint = transfer.point((float) lane.swingPhase[arm]);
                var linear = Math.clamp(lane.swingPhase[arm] / swing.duration(), 0.0, 1.0);
                // The smoothstep of swing progress eases the surface normal from the start face to
                // the end face.
                var blend = linear * linear * (3.0 - 2.0 * linear);
                outward = swingNormal(Vec3.atLowerCornerOf(swing.from().face().getUnitVec3i()),
                        Vec3.atLowerCornerOf(swing.to().face().getUnitVec3i()), blend);
            } else if (anchor.isPresent()) {
                targetPoint = anchor.get().point();
                outward = Vec3.atLowerCornerOf(anchor.get().face().getUnitVec3i());
            }
            var action = view != null && arm < view.actions().arms().size()
                    ? view.actions().arms().get(arm) : Optional.<MechanicalArmActions.Pose>empty();
            // Spin eases in and out; once stopped, the angle settles back to zero.
            var spinning = action.isPresent() && action.get().kind() == 4
                    && !MechanicalArmsAbility.blocked(entity);
            lane.spinBlend[arm].target(spinning ? 1.0 : 0.0, entity.tickCount);
            lane.spin[arm] = lane.spinBlend[arm].value(now);
            // Advances delta × 28 × 360 degrees scaled by spin, so full spin is 28 turns per tick.
            // Java's % keeps the sign, so the angle stays within ±360.
            lane.spinAngle[arm] = (lane.spinAngle[arm] + delta * 28.0 * 360.0 * lane.spin[arm]) % 360.0;
            if (lane.spin[arm] < 1e-6 && (action.isEmpty() || action.get().kind() != 4)) {
                // Each update removes 1 − exp(−delta/2) of the offset from the nearest full turn,
                // about 39% for delta 1. The angle snaps to 0 below 0.01 degrees.
                lane.spinAngle[arm] += Mth.wrapDegrees(-lane.spinAngle[arm]) * (1.0 - Math.exp(-delta / 2.0));
                if (Math.abs(Mth.wrapDegrees(lane.spinAngle[arm])) < 0.01) lane.spinAngle[arm] = 0.0;
            }
            // precision is set only for kind 2; closed is set for kinds 1, 2 and 6.
            lane.precision[arm] = action.isPresent() && action.get().kind() == 2 ? 1.0 : 0.0;
            lane.closed[arm] = action.isPresent() && (action.get().kind() == 1
                    || action.get().kind() == 2
                    || action.get().kind() == 6) ? 1.0 : 0.0;
            if (action.isPresent()) {
                var task = action.get();
                // Exponential follow: delta 1 closes about 92% of the gap to the task point. The
                // first sample jumps straight to the point.
                var followRate = 1.0 - Math.exp(-delta / 0.4);
                if (lane.actionPoints[arm] == null) lane.actionPoints[arm] = task.point();
                else lane.actionPoints[arm] = lane.actionPoints[arm].lerp(task.point(), followRate);
                targetPoint = lane.actionPoints[arm];
                // An action overrides any swing or anchor target and clears planted, so contact
                // only comes from kind 7 below.
                outward = task.direction().scale(-1.0);
                planted = false;
            } else lane.actionPoints[arm] = null;
            var live = false;
            if (targetPoint != null) {
                // The offset from the interpolated body position is shifted down by a fixed amount
                // times entity scale. It is then rotated by body yaw, scaled into model units and
                // taken into the root's local frame.
                var relative = targetPoint.subtract(body).add(0.0, -1.4071874999999998 * entity.getScale(), 0.0);
                var tip = new Vec3(inverse.transformPosition(vector(modelVector(relative, cosine, sine, scale))));
                // Points opposite the outward normal, into the surface; it is renormalised because
                // the transform rescales it.
                var direction = new Vec3(inverse.transformDirection(vector(modelVector(outward.scale(-1.0), cosine, sine, scale)))).normalize();
                var base = owner.rig.chains().get(arm);
                // The shortest length scale that still reaches the tip.
                var minimum = MechanicalArmKinematics.extension(base, tip, owner.maxExtension);
                // Free arms contract slowly toward the shortest reach; with the grip faded out they
                // take it at once. Arms with an action keep at least their current length.
                var desired = action.isEmpty()
                        ? Math.max(minimum, lane.grip[arm] < 0.1 ? minimum : lane.lengths[arm] - delta * 0.12)
                        : Math.clamp(Math.max(minimum, lane.lengths[arm]), 1.0, owner.maxExtension);
                // The previous solution seeds the solver. During a free swing it is reshaped by
                // walkingSeed with a weight that peaks mid-swing and is zero at both ends.
                var seed = lane.solutions[arm];
                if (action.isEmpty() && swing != null) {
                    var progress = Math.clamp(lane.swingPhase[arm] / swing.duration(), 0.0, 1.0);
                    seed = MechanicalArmKinematics.walkingSeed(MechanicalArmKinematics.stretched(base, desired),
                            tip, direction, seed, (1.0 - Math.exp(-delta * 0.3)) * Math.sin(Math.PI * progress));
                }
                // With no swing, a tip moving less than 1e-4 and a direction changing less than
                // 1e-5 reuse the stored solution without solving.
                var unchanged = swing == null && lane.solutions[arm] != null && lane.targets[arm] != null
                        && lane.directions[arm] != null && tip.distanceToSqr(lane.targets[arm]) < 1e-8
                        && direction.distanceToSqr(lane.directions[arm]) < 1e-10;
                // When contracting, try the shorter length first and fall back to the extended search.
                Solved solved;
                // Contracting tries the shorter length directly; if that misses, the extended
                // search starts at the current length or the minimum, whichever is larger.
                if (action.isEmpty() && desired < lane.lengths[arm]) {
                    var rested = MechanicalArmKinematics.solve(MechanicalArmKinematics.stretched(base, desired),
                            tip, direction, seed, 64);
                    if (rested.reached()) solved = new Solved(rested, desired);
                    else solved = solve(base, tip, direction, seed, Math.max(minimum, lane.lengths[arm]), owner.maxExtension);
                } else solved = unchanged ? new Solved(lane.solutions[arm], lane.lengths[arm])
                        : solve(base, tip, direction, seed, desired, owner.maxExtension);
                // Fall back to the minimum length if the preferred one cannot reach the target.
                if (!solved.pose().reached() && desired > minimum)
                    solved = solve(base, tip, direction, seed, minimum, owner.maxExtension);
                // An unreached target stores nothing, so the previous solution stays and grip
                // fades out through live being false.
                if (solved.pose().reached()) {
                    // The first solution is taken as is; later ones are blended in.
                    if (lane.renderedAngles[arm] == null) lane.renderedAngles[arm] = Arrays.stream(solved.pose().angles()).map(double[]::clone).toArray(double[][]::new);
                    else for (var joint = 0; joint < lane.renderedAngles[arm].length; joint++)
                        lane.renderedAngles[arm][joint] = MechanicalArmKinematics.blendAngles(lane.renderedAngles[arm][joint], solved.pose().angles()[joint],
                                1.0 - Math.exp(-delta / 0.65));
                    lane.solutions[arm] = solved.pose();
                    lane.lengths[arm] = solved.scale();
                    lane.targets[arm] = tip;
                    lane.directions[arm] = direction;
                    live = true;
                }
            }
            // Grip aims for 1 only in an update that reached its target, so a miss starts the
            // FADE_TICKS fade toward 0.
            lane.gripBlend[arm].target(live ? 1.0 : 0.0, entity.tickCount);
            lane.contactBlend[arm].target(live && planted ? 1.0 : 0.0, entity.tickCount);
            lane.grip[arm] = lane.gripBlend[arm].value(now);
            // Kind 7 forces full contact. Otherwise contact follows its fade only while live and
            // planted, and drops straight to 0 even if contactBlend is still easing.
            lane.contact[arm] = action.isPresent() && action.get().kind() == 7 ? 1.0
                    : live && planted ? lane.contactBlend[arm].value(now) : 0.0;
            // Stretch keeps the last reached length even when this update missed.
            lane.stretch[arm] = lane.lengths[arm];
        }
        // A null view eases compression back to 0 over one tick.
        lane.compression.target(view == null ? 0.0 : view.gait().compression(), entity.tickCount);
        lane.phase = lane.compression.value(now);
        // The cache key fields are stored last, after every arm has been updated.
        lane.tick = entity.tickCount;
        lane.partial = partial;
        lane.time = now;
        lane.view = view;
        lane.inverse = inverse;
    }

    private static Solved solve(AppendageRig.Chain chain, Vec3 target, Vec3 direction,
            AppendageRig.Pose seed, double scale, double maximum) {
        var solved = MechanicalArmKinematics.solveExtended(chain, target, direction, seed, scale, maximum, 64);
        return new Solved(solved.pose(), solved.scale());
    }

    private static Vec3 swingNormal(Vec3 from, Vec3 to, double blend) {
        var dot = from.dot(to);
        // Lerping nearly opposite normals would pass close to the zero vector, which cannot be
        // normalised.
        if (dot > -0.999) return from.lerp(to, blend).normalize();
        // Opposite faces: rotate through a perpendicular axis instead of lerping through zero.
        var helper = Math.abs(from.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        // The helper is chosen so it is not parallel to from; its part perpendicular to from is
        // the rotation axis, so blend 0.5 returns that axis.
        var axis = helper.subtract(from.scale(helper.dot(from))).normalize();
        var angle = Math.PI * blend;
        return from.scale(Math.cos(angle)).add(axis.scale(Math.sin(angle)));
    }

    private static Vec3 modelVector(Vec3 value, double cosine, double sine, double scale) {
        // With yaw 0 and scale s, (x, y, z) becomes (x·s, −y·s, −z·s); other yaws rotate the x/z
        // plane first.
        return new Vec3((cosine * value.x + sine * value.z) * scale, -value.y * scale,
                (sine * value.x - cosine * value.z) * scale);
    }

    private static Vector3f vector(Vec3 value) {
        return new Vector3f((float) value.x, (float) value.y, (float) value.z);
    }

    // Inverse of the model root's animated transform; identity outside native animation
    // or when the root scale is degenerate.
    private static Matrix4f nativeRootInverse(EntityContext query, String model) {
        var inverse = new Matrix4f();
        if (!(query instanceof ModelAnimationDefinition palladium)) return inverse;
        var xScale = palladium.getModelValue(model, "x_scale");
        var yScale = palladium.getModelValue(model, "y_scale");
        var zScale = palladium.getModelValue(model, "z_scale");
        var scaleProduct = xScale * yScale * zScale;
        // A scale product that is not finite or is near zero would make the matrix singular, so
        // identity is returned instead.
        if (!Float.isFinite(scaleProduct) || Math.abs(scaleProduct) < 1e-6) return inverse;
        inverse.translate(palladium.getModelValue(model, "x"), palladium.getModelValue(model, "y"),
                palladium.getModelValue(model, "z"));
        // Inverse of T * Rz * Ry * Rx * S.
        inverse.rotateZYX(palladium.getModelValue(model, "z_rot"), palladium.getModelValue(model, "y_rot"),
                palladium.getModelValue(model, "x_rot")).scale(xScale, yScale, zScale).invert();
        // Identity is used again if inversion produced non-finite values.
        return inverse.isFinite() ? inverse : new Matrix4f();
    }

    public static void register(IEventBus modBus) {
        // Applies to every renderer of a living entity, but only acts when the frame counts at
        // least one anchor and the gait has a finite hover height.
        modBus.addListener(RegisterRenderStateModifiersEvent.class, event -> event.registerEntityModifier(
                new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {}, (entity, state) -> {
                    if (!(entity instanceof LivingEntity living) ||
                            !(state instanceof LivingEntityRenderState render)) return;
                    var view = MechanicalArmLocomotion.view(living);
                    if (view == null || MechanicalArmLocomotion.count(view.frame()) <= 0 ||
                            !Double.isFinite(view.gait().hoverY())) return;
                    // Stop the vanilla walk animation while the arms carry the body.
                    render.walkAnimationSpeed = 0.0F;
                    render.walkAnimationPos = 0.0F;
                }));
        // From here on, model queries for mechanical arms are answered by read.
        AppendageQueries.mechanicalReader(MechanicalArmPoses::read);
        MechanicalArmLocomotion.clientInput(living -> {
            // Only the local player's own key presses are available.
            var local = Minecraft.getInstance().player;
            // Any other entity gets null, since its key presses are not known on this client.
            return local == living ? local.input.keyPresses : null;
        });
        // Hold the player in place while at least two arms are anchored, unless sneaking.
        // Lowest priority runs after other listeners, so the zero move vector is final.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (MovementInputUpdateEvent event) -> {
            var view = MechanicalArmLocomotion.view(event.getEntity());
            if (view == null || view.frame().anchors().stream().filter(Optional::isPresent).count() < 2 ||
                    event.getInput().keyPresses.shift()) return;
            ((ClientInputAccess) event.getInput()).fenvilia$setMoveVector(Vec2.ZERO);
        });
        // Drop cached poses when an entity leaves the level or the client logs out.
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            // Only client entities are cached; server-side leaves run on another thread.
            if (event.getLevel().isClientSide()) CACHE.remove(event.getEntity());
        });
        // Logging out empties the whole cache, since its entities belong to the closed level.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> CACHE.clear());
    }
}
