/*
 * Supplies appendage values that animations sample through AppendageQueries: per-joint angles, a
 * grip weight, a stretch factor and per-clip elapsed time, chosen by the axis argument. Results
 * are cached per entity in a Pose. Once per tick the Pose is recomputed by solving each chain of
 * the climbing ability's rig toward its surface anchor or tether endpoint, and reads interpolate
 * between the previous and current tick by the partial tick. register installs the reader, blocks
 * movement input during a supported climb without shift, exposes the local player's key presses to
 * the climb ability, and evicts cached poses on level leave and logout.
 */
package net.fenvilia.client;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.fenvilia.mixin.ClientInputAccess;
import net.fenvilia.power.appendage.AppendageQueries;
import net.fenvilia.power.appendage.AppendageRig;
import net.fenvilia.power.appendage.BiologicalTetherAbility;
import net.fenvilia.power.appendage.SurfaceClimbAbility;
import net.threetag.palladium.client.animation.ModelAnimationDefinition;
import net.threetag.palladium.logic.molang.EntityContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AppendagePoses {
    /**
     * Weak keys let entries go once an entity is otherwise unreachable; the listeners in register
     * remove them sooner.
     */
    private static final Map<LivingEntity, Pose> CACHE = new WeakHashMap<>();

    /**
     * Angle arrays are indexed [chain][joint][axis]. Each before/after pair holds the previous and
     * current tick's values for interpolation, and started/active hold one slot per animation
     * clock.
     */
    private static final class Pose {
        /**
         * Starts below any tick count so the first read always recomputes.
         */
        int tick = Integer.MIN_VALUE;
        SurfaceClimbAbility ability;
        double[][][] before;
        double[][][] after;
        double[] beforeGrip;
        double[] grip;
        double[] beforeStretch;
        double[] stretch;
        int[] started;
        boolean[] active;
        boolean nativePose;
    }

    private AppendagePoses() {}

    public static float read(LivingEntity e, int chain, int joint, int axis, float partial) {
        return read(e, chain, joint, axis, partial, null);
    }

    /**
     * Axes 0 to 2 return interpolated joint angles, 3 grip, 4 elapsed clip time and 5 stretch; an
     * out-of-range chain, joint or axis returns 0.
     */
    public static float read(LivingEntity e, int chain, int joint, int axis, float partial, EntityContext context) {
        SurfaceClimbAbility.View view = SurfaceClimbAbility.view(e);
        Pose pose = CACHE.get(e);
        // Reuse the ability already resolved during this tick.
        SurfaceClimbAbility visual = pose != null && pose.tick == e.tickCount
                ? pose.ability : SurfaceClimbAbility.visualDefinition(e);
        // Without a climb definition the cache entry is dropped so stale angles are not reused
        // later.
        if (visual == null) {
            CACHE.remove(e);
            return 0;
        }
        // Axis 4 indexes animation clocks rather than chains, so only it skips the chain-count
        // bound; it is checked against started further down.
        if (chain < 0 || axis != 4 && chain >= visual.rig.chains().size()) {
            return 0;
        }
        // A different ability discards the old history, since its chains and joints may not match.
        if (pose == null || pose.ability != visual) {
            pose = new Pose();
            pose.ability = visual;
            CACHE.put(e, pose);
        }
        // Recompute once per tick, and again when a native model context first samples during this tick.
        boolean nativePose = context instanceof ModelAnimationDefinition;
        // A native-model sample can redo the solve in the root's space even if a plain sample came
        // first in the same tick.
        if (pose.tick != e.tickCount || nativePose && !pose.nativePose) {
            int clocks = pose.ability.animationAbilities.size() + 1;
            if (pose.started == null) {
                pose.started = new int[clocks];
                pose.active = new boolean[clocks];
            }
            for (int clip = 0; clip < clocks; clip++) {
                boolean enabled = pose.ability.animationActive(e, clip);
                // Only a rising edge records the start tick. Example: a clip enabled at tick 100,
                // read at tick 103 with partial 0.5, returns 3.5.
                if (enabled && !pose.active[clip]) {
                    pose.started[clip] = e.tickCount;
                }
                pose.active[clip] = enabled;
            }
            // World points are mapped into the native model root's space through its inverse transform.
            AppendageRig rig = pose.ability.rig;
            Matrix4f rootInverse = nativeRootInverse(context, rig.modelRoot());
            int count = rig.chains().size();
            boolean newTick = pose.tick != e.tickCount;
            // On a new tick the last result becomes the interpolation start. A same-tick redo
            // keeps it, unless it was only aliased to after by the first solve; then it is cleared
            // so it can be re-aliased below.
            if (newTick) {
                pose.before = pose.after;
            } else if (pose.before == pose.after) {
                pose.before = null;
            }
            pose.after = new double[count][][];
            if (newTick) {
                // Stretch and grip starts are snapshotted only on a new tick, so a same-tick redo
                // moves the current values but not their start points.
                pose.beforeStretch = pose.stretch == null ? null : pose.stretch.clone();
            }
            if (pose.stretch == null) {
                pose.stretch = new double[count];
                Arrays.fill(pose.stretch, 1);
                // On the very first solve, stretch starts at 1 with no interpolation. Grip's start
                // is all zeros there, so grip eases in from 0.
                pose.beforeStretch = pose.stretch.clone();
            }
            if (newTick) {
                pose.beforeGrip = pose.grip == null ? new double[count] : pose.grip.clone();
            }
            if (pose.grip == null) {
                pose.grip = new double[count];
            }
            for (int c = 0; c < count; c++) {
                Optional<SurfaceClimbAbility.Anchor> anchor = view != null && c < view.frame().anchors().size()
                        ? view.frame().anchors().get(c) : Optional.empty();
                AppendageRig.Chain definition = rig.chains().get(c);
                // A tether endpoint overrides the surface anchor: the chain is stretched by the
                // extension needed to reach it, then solved toward it, with 64 rather than 24
                // passed to the solver.
                Vec3 link = BiologicalTetherAbility.endpoint(e, c);
                pose.stretch[c] = 1;
                if (link != null) {
                    Vec3 target = modelPoint(e, link, rootInverse);
                    pose.stretch[c] = AppendageRig.extension(definition, target);
                    definition = AppendageRig.stretched(definition, pose.stretch[c]);
                    anchor = Optional.of(new SurfaceClimbAbility.Anchor(link, Direction.UP));
                }
                boolean reached = anchor.isPresent();
                if (reached) {
                    AppendageRig.Pose solved = AppendageRig.solve(definition,
                            modelPoint(e, anchor.get().point(), rootInverse), link == null ? 24 : 64);
                    reached = solved.reached();
                    pose.after[c] = solved.angles();
                } else {
                    // An unanchored chain rests at each joint's defined rotation.
                    pose.after[c] = new double[definition.joints().size()][3];
                    for (int j = 0; j < definition.joints().size(); j++) {
                        Vec3 r = definition.joints().get(j).rotation();
                        pose.after[c][j] = new double[]{r.x, r.y, r.z};
                    }
                }
                // Grip is fully on while the chain reaches its anchor, off otherwise.
                pose.grip[c] = reached ? 1.0 : 0.0;
            }
            // On the first solve there is no earlier pose, so both ends alias and the angles do
            // not interpolate.
            if (pose.before == null) {
                pose.before = pose.after;
            }
            pose.tick = e.tickCount;
            pose.nativePose = nativePose;
        }
        double t = Math.clamp(partial, 0, 1);
        if (axis == 4) {
            // Elapsed ticks since the clip started plus the partial tick, or 0 while the clip is
            // inactive.
            return chain < pose.started.length && pose.active[chain]
                    ? e.tickCount - pose.started[chain] + Math.clamp(partial, 0, 1) : 0;
        }
        if (axis == 5) {
            return (float) (pose.beforeStretch[chain]
                    + (pose.stretch[chain] - pose.beforeStretch[chain]) * t);
        }
        if (axis == 3) {
            return (float) (pose.beforeGrip[chain] + (pose.grip[chain] - pose.beforeGrip[chain]) * t);
        }
        if (joint < 0 || joint >= pose.after[chain].length || axis < 0 || axis > 2) {
            return 0;
        }
        double before = pose.before[chain][joint][axis];
        double after = pose.after[chain][joint][axis];
        // Interpolates the shorter way around. With before 170 and after -170, the -340 difference
        // wraps to 20, so t = 0.5 gives 180.
        return (float) (before + Mth.wrapDegrees(after - before) * t);
    }

    /** Inverse of the native model root transform; identity without a model context or for a collapsed scale. */
    private static Matrix4f nativeRootInverse(EntityContext context, String root) {
        if (context instanceof ModelAnimationDefinition m) {
            float sx = m.getModelValue(root, "x_scale");
            float sy = m.getModelValue(root, "y_scale");
            float sz = m.getModelValue(root, "z_scale");
            if (Math.abs(sx * sy * sz) < 1e-6) {
                return new Matrix4f();
            }
            // Builds the root transform as translate, then Z-Y-X rotation, then scale, and inverts
            // it so points land in the root's local space.
            return new Matrix4f()
                    .translate(m.getModelValue(root, "x"), m.getModelValue(root, "y"), m.getModelValue(root, "z"))
                    .rotateZYX(m.getModelValue(root, "z_rot"), m.getModelValue(root, "y_rot"), m.getModelValue(root, "x_rot"))
                    .scale(sx, sy, sz)
                    .invert();
        }
        return new Matrix4f();
    }

    /**
     * Converts a world point to entity-local space through the climb ability, then applies the
     * inverse root transform.
     */
    private static Vec3 modelPoint(LivingEntity entity, Vec3 point, Matrix4f inverse) {
        Vec3 local = SurfaceClimbAbility.local(entity, point);
        return new Vec3(inverse.transformPosition(new Vector3f((float) local.x, (float) local.y, (float) local.z)));
    }

    public static void register(IEventBus bus) {
        AppendageQueries.reader(AppendagePoses::read);
        // Lowest priority lets this run after other input listeners. It zeroes movement while a
        // supported climb holds and shift is not pressed.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (MovementInputUpdateEvent event) -> {
            SurfaceClimbAbility.View view = SurfaceClimbAbility.view(event.getEntity());
            if (view != null && view.frame().supported() && !event.getInput().keyPresses.shift()) {
                ((ClientInputAccess) event.getInput()).fenvilia$setMoveVector(Vec2.ZERO);
            }
        });
        // The climb ability gets key presses only for the local player; any other entity gets
        // null.
        SurfaceClimbAbility.clientInput(e -> {
            LocalPlayer player = Minecraft.getInstance().player;
            return e == player ? player.input.keyPresses : null;
        });
        // Drop cached poses of entities leaving the level.
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            // Only client-side departures touch this client cache.
            if (event.getLevel().isClientSide()) {
                CACHE.remove(event.getEntity());
            }
        });
        // Clear all cached poses when disconnecting.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> CACHE.clear());
    }
}
