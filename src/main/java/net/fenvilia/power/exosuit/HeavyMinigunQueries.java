/*
 * Feeds per-entity values to MoLang animation expressions for the heavy minigun, reading the
 * entity and partial tick from the shared EntityContext on every call. get() routes a query name
 * to the matching method through a cached function. Turret yaw and pitch, rail position and lift
 * are smoothed in a Pose kept per living entity in a static weak map. Each read goes through
 * pose(), which advances that state by the frame time elapsed since the previous read. Later reads
 * in the same frame therefore see an elapsed time of zero and get the same values. register() adds
 * the binding when Palladium fires its query registration event.
 */
package net.fenvilia.power.exosuit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.threetag.palladium.event.RegisterMoLangQueriesEvent;
import net.threetag.palladium.logic.molang.EntityContext;

import team.unnamed.mocha.runtime.binding.Binding;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.ObjectProperty;
import team.unnamed.mocha.runtime.value.ObjectValue;
import team.unnamed.mocha.runtime.value.Value;

/**
 * MoLang query source for the heavy minigun: rotor angle, smoothed turret
 * aim, rail and lift position, and the mounted telescopic support.
 */
public final class HeavyMinigunQueries implements ObjectValue {
    private final EntityContext context;
    /**
     * Caches one Function per name, so repeated lookups return the same object, while each call
     * still evaluates the live value.
     */
    private final Map<String, Function<Object>> functions = new HashMap<>();

    public HeavyMinigunQueries(EntityContext entityContext) {
        this.context = entityContext;
    }

    @Binding(value = "rotor", pure = false)
    public float rotor() {
        // Non-living entities yield 0. Java's % keeps the sign, so 725 becomes 5 and -370 becomes
        // -10.
        return this.context.entity() instanceof LivingEntity living
                ? (float) (HeavyMinigun.visual(living, this.context.partialTick()).angle() % 360.0D)
                : 0.0F;
    }

    /**
     * Weak keys let entries go once the entity is unreachable. The synchronized wrapper serialises
     * map calls only, not writes to a Pose's fields.
     */
    private static final Map<LivingEntity, Pose> POSES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Pose {
        /**
         * MIN_VALUE marks a pose that has not yet sampled a game tick. NaN in frameTime marks one
         * that has not yet snapped to its target.
         */
        long tick = Long.MIN_VALUE;
        float previousTimer;
        float timer;

        float yaw;
        float pitch;
        float x;
        float z;
        float lift;
        double frameTime = Double.NaN;
    }

    /** Advances turret, rail and lift toward their targets by the time elapsed since the last frame. */
    private Pose pose() {
        // Non-living entities get a fresh all-zero pose each call, and it is never stored.
        if (!(this.context.entity() instanceof LivingEntity living)) return new Pose();
        Pose pose = POSES.computeIfAbsent(living, ignored -> new Pose());
        HeavyMinigun.View target = HeavyMinigun.view(living);
        long tick = living.level().getGameTime();
        // The timer is sampled once per game tick. On the first sample, previous equals current,
        // so interpolation does not start from zero.
        if (pose.tick != tick) {
            pose.previousTimer = pose.tick == Long.MIN_VALUE
                    ? HeavyMinigun.timer(living) : pose.timer;
            pose.timer = HeavyMinigun.timer(living);
            pose.tick = tick;
        }
        // Frame time is in ticks with the partial fraction, e.g. tickCount 100 and partial 0.25
        // give 100.25.
        double frame = living.tickCount + this.context.partialTick();
        if (Double.isNaN(pose.frameTime)) {
            pose.yaw = target.yaw();
            pose.pitch = target.pitch();
            pose.x = target.railX();
            pose.z = target.railZ();
            pose.lift = target.lift();
            pose.frameTime = frame;
        }
        // Clamping to one tick stops a long gap from jumping straight to the target. If frame goes
        // backwards, elapsed is 0 and frameTime is kept until the frame passes it again.
        double elapsed = Math.clamp(frame - pose.frameTime, 0.0D, 1.0D);
        if (elapsed > 0.0D) {
            // Yaw turns at most 6 degrees per tick along the shorter arc, and pitch moves at most
            // 5 per tick.
            pose.yaw = Mth.approachDegrees(pose.yaw, target.yaw(), (float) (6.0D * elapsed));
            pose.pitch = Mth.approach(pose.pitch, target.pitch(), (float) (5.0D * elapsed));

            // Rail and lift move together along a straight line at a fixed speed.
            float x = target.railX() - pose.x;
            float z = target.railZ() - pose.z;
            float lift = target.lift() - pose.lift;
            double dist = Math.sqrt(x * x + lift * lift + z * z);
            // Alpha is the fraction of the remaining distance covered at 1.5 units per tick. For
            // example, dist 3 and elapsed 0.5 give alpha 0.25, which covers 0.75. The 0.001 floor
            // avoids dividing by zero when already at the target.
            float alpha = (float) Math.min(1.0D, 1.5D * elapsed / Math.max(0.001D, dist));
            pose.x += x * alpha;
            pose.z += z * alpha;
            pose.lift += lift * alpha;
            pose.frameTime = frame;
        }
        return pose;
    }

    /**
     * The timer is interpolated between ticks and divided by 10. For example, previous 4, timer 6
     * and partial 0.5 give 0.5.
     */
    private float deployment(Pose pose) {
        return Math.clamp(Mth.lerp(this.context.partialTick(),
                pose.previousTimer, pose.timer) / 10.0F, 0.0F, 1.0F);
    }

    @Binding(value = "yaw", pure = false)
    public float yaw() {
        Pose pose = pose();
        // localAim returns yaw at index 0 and pitch at index 1.
        float yaw = this.context.entity() instanceof LivingEntity living
                ? HeavyMinigun.localAim(living, pose.yaw, pose.pitch,
                this.context.partialTick())[0] : pose.yaw;
        // Aim scales linearly with deployment up to 0.5 (timer 5), then stays at full strength.
        // Deployment 0.25 gives half the yaw.
        return yaw * Math.min(1.0F, deployment(pose) * 2.0F);
    }

    @Binding(value = "pitch", pure = false)
    public float pitch() {
        Pose pose = pose();
        float pitch = this.context.entity() instanceof LivingEntity living
                ? HeavyMinigun.localAim(living, pose.yaw, pose.pitch,
                this.context.partialTick())[1] : pose.pitch;
        return pitch * Math.min(1.0F, deployment(pose) * 2.0F);
    }

    @Binding(value = "rail_x", pure = false)
    public float railX() {
        // Each getter also advances the smoothing through pose().
        return pose().x;
    }

    @Binding(value = "rail_z", pure = false)
    public float railZ() {
        return pose().z;
    }

    @Binding(value = "lift", pure = false)
    public float lift() {
        return pose().lift;
    }

    /** Vector from the fixed support anchor to the current support end. */
    private Vec3 support() {
        Pose pose = pose();
        return HeavyMinigun.supportEnd(pose.x, pose.z, pose.lift, deployment(pose))
                .subtract(HeavyMinigun.SUPPORT_ANCHOR);
    }

    @Binding(value = "support_x", pure = false)
    public double supportX() {
        Vec3 support = support();
        // Tilt comes from the asin of z over length. The clamp keeps rounding inside asin's
        // domain.
        return -Math.toDegrees(Math.asin(Math.clamp(support.z / support.length(), -1.0D, 1.0D)));
    }

    @Binding(value = "support_z", pure = false)
    public double supportZ() {
        Vec3 support = support();
        // Lean is measured from the vertical y axis; equal x and y give 45 degrees.
        return Math.toDegrees(Math.atan2(support.x, support.y));
    }

    @Binding(value = "support_scale", pure = false)
    public double supportScale() {
        // A value of 1 means the support is at its reference length.
        return support().length() / HeavyMinigun.SUPPORT_LENGTH;
    }

    /**
     * These four bindings return a constant 0. get() has no case for them, so its default also
     * answers 0.
     */
    @Binding(value = "stand_swing", pure = false)
    public float standSwing() {
        return 0.0F;
    }

    @Binding(value = "level_x", pure = false)
    public double levelX() {
        return 0.0D;
    }

    @Binding(value = "level_y", pure = false)
    public double levelY() {
        return 0.0D;
    }

    @Binding(value = "level_z", pure = false)
    public double levelZ() {
        return 0.0D;
    }

    @Override
    public Value get(String name) {
        // The switch mixes float and double results, which promote to double. Unknown names,
        // including the constant bindings, produce 0.
        return this.functions.computeIfAbsent(name, ignored -> (function, arguments) -> Value.of(switch (name) {
            case "rotor" -> rotor();
            case "yaw" -> yaw();
            case "pitch" -> pitch();
            case "rail_x" -> railX();
            case "rail_z" -> railZ();
            case "lift" -> lift();
            case "support_x" -> supportX();
            case "support_z" -> supportZ();
            case "support_scale" -> supportScale();
            default -> 0.0D;
        }));
    }

    @Override
    public ObjectProperty getProperty(String name) {
        return new ObjectProperty() {
            @Override
            public Value value() {
                return HeavyMinigunQueries.this.get(name);
            }

            @Override
            public boolean constant() {
                // A non-constant property makes each read go back through get().
                return false;
            }
        };
    }

    /** Registers the object binding for the heavy minigun's animations. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterMoLangQueriesEvent event) ->
                event.register("fenvilia_heavy_minigun", HeavyMinigunQueries.class,
                        HeavyMinigunQueries::new, builder -> builder.setDescription(
                                "Synchronized mounted M134 with a fixed armor anchor and continuous telescopic support.")));
    }
}
