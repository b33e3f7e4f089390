/*
 * Exposes minigun state to MoLang under the name fenvilia_m134. rotor and reload read the synced
 * spin and reload state through Minigun for the context entity at the current partial tick. pose
 * solves arm rotations through MinigunPose and caches the last pitch and yaw. get builds a per-key
 * function once and reuses it. getProperty marks every property as non-constant so each read
 * evaluates again.
 */
package net.fenvilia.weapon;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.threetag.palladium.documentation.MoLangQueryDocumentationBuilder;
import net.threetag.palladium.event.RegisterMoLangQueriesEvent;
import net.threetag.palladium.logic.molang.EntityContext;

import team.unnamed.mocha.runtime.binding.Binding;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.ObjectProperty;
import team.unnamed.mocha.runtime.value.ObjectValue;
import team.unnamed.mocha.runtime.value.Value;

/** MoLang queries for the minigun grip pose, rotor angle and reload progress. */
public final class MinigunQueries implements ObjectValue {
    private final EntityContext context;
    private final Map<String, Function<Object>> functions = new HashMap<>();
    /**
     * pitch starts as NaN, and NaN compares unequal to every argument, which forces a solve on the
     * first call.
     */
    private float pitch = Float.NaN, yaw;
    /**
     * Last solved pose. It is reused while pitch and yaw repeat, so several field reads per frame
     * share one solve.
     */
    private MinigunPose.Pose cached;

    public MinigunQueries(EntityContext entityContext) { context = entityContext; }

    @Binding(value = "rotor", pure = false)
    public float rotor() {
        return context.entity() instanceof LivingEntity e
                ? (float) (Minigun.visual(e, context.partialTick()).angle() % 360) : 0;
    }

    @Binding(value = "reload", pure = false)
    public float reload() {
        return context.entity() instanceof LivingEntity e
                ? (float) Minigun.reloadProgress(e, context.partialTick()) : 0;
    }

    @Binding(value = "pose", pure = false)
    public float pose(float field, float p, float y) {
        if (cached == null || pitch != p || yaw != y) {
            pitch = p;
            yaw = y;
            cached = MinigunPose.solve(p, y);
        }
        // field is truncated toward zero (2.7 selects 2). Values outside 0 to 3 return 0.
        return switch ((int) field) {
            case 0 -> cached.rightX();
            case 1 -> cached.rightZ();
            case 2 -> cached.leftX();
            case 3 -> cached.leftZ();
            default -> 0;
        };
    }

    @Override
    public Value get(String key) {
        // Arguments are evaluated in the order field, pitch, yaw. Unknown keys get a function that
        // returns 0.
        return functions.computeIfAbsent(key, k -> (execution, args) -> switch (k) {
            case "rotor" -> Value.of(rotor());
            case "reload" -> Value.of(reload());
            case "pose" -> Value.of(pose(args.next().eval().getAsNumber(),
                    args.next().eval().getAsNumber(), args.next().eval().getAsNumber()));
            default -> Value.of(0f);
        });
    }

    @Override public ObjectProperty getProperty(String key) { return new ObjectProperty() {
        public Value value() { return MinigunQueries.this.get(key); }
        // Non-constant, so MoLang re-reads the value on every evaluation.
        public boolean constant() { return false; }
    }; }

    public static void register() {
        // Registers the query object and the documentation text shown for each query.
        NeoForge.EVENT_BUS.addListener((RegisterMoLangQueriesEvent e) -> e.register(
                "fenvilia_m134", MinigunQueries.class, MinigunQueries::new,
                b -> b.setDescription("M134 model grip solver and authoritative spool/reload snapshots.")
                        .add("rotor", "Continuous barrel angle in degrees.")
                        .add("reload", "Feed sequence progress after barrels stop.")
                        .add("pose", "Arm rotation toward model grips.",
                                MoLangQueryDocumentationBuilder.argument("field", "Right X/Z or left X/Z: 0..3."),
                                MoLangQueryDocumentationBuilder.argument("pitch", "Weapon pitch."),
                                MoLangQueryDocumentationBuilder.argument("yaw", "Weapon yaw relative to torso."))));
    }
}
