/*
 * Defines the client config entries for six HUD elements (stamina, umbrakinesis, solar absorption,
 * electrokinesis, scanner and AI), each with a visibility flag, an x/y position and a scale, all
 * built into one ModConfigSpec. Each reset method writes its element's defaults back through the
 * live values and then saves the whole spec, so every change is persisted immediately.
 */
package net.fenvilia.client;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class StaminaHudConfig {

    /**
     * Every entry is registered on this one builder, so each definition must run before SPEC is
     * built further down.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue VISIBLE = BUILDER
            .define("stamina.visible", true);
    public static final ModConfigSpec.IntValue X = BUILDER
            .defineInRange("stamina.x", 55, -10000, 10000);
    public static final ModConfigSpec.IntValue Y = BUILDER
            .defineInRange("stamina.y", 1, -10000, 10000);
    public static final ModConfigSpec.DoubleValue SCALE = BUILDER
            .defineInRange("stamina.scale", 0.22, 0.1, 4.0);
    public static final ModConfigSpec.BooleanValue UMBRA_VISIBLE = BUILDER
            .define("umbrakinesis.visible", true);
    public static final ModConfigSpec.IntValue UMBRA_X = BUILDER
            .defineInRange("umbrakinesis.x", 330, -10000, 10000);
    public static final ModConfigSpec.IntValue UMBRA_Y = BUILDER
            .defineInRange("umbrakinesis.y", 233, -10000, 10000);
    public static final ModConfigSpec.DoubleValue UMBRA_SCALE = BUILDER
            .defineInRange("umbrakinesis.scale", 0.065, 0.001, 4.0);
    public static final ModConfigSpec.BooleanValue SOLAR_VISIBLE = BUILDER
            .define("solar_absorption.visible", true);
    public static final ModConfigSpec.IntValue SOLAR_X = BUILDER
            .defineInRange("solar_absorption.x", 335, -10000, 10000);
    public static final ModConfigSpec.IntValue SOLAR_Y = BUILDER
            .defineInRange("solar_absorption.y", 222, -10000, 10000);
    public static final ModConfigSpec.DoubleValue SOLAR_SCALE = BUILDER
            .defineInRange("solar_absorption.scale", 1.0, 0.1, 4.0);
    public static final ModConfigSpec.BooleanValue ELECTRICAL_VISIBLE = BUILDER
            .define("electrokinesis.visible", true);
    public static final ModConfigSpec.IntValue ELECTRICAL_X = BUILDER
            .defineInRange("electrokinesis.x", 25, -10000, 10000);
    public static final ModConfigSpec.IntValue ELECTRICAL_Y = BUILDER
            .defineInRange("electrokinesis.y", 32, -10000, 10000);
    public static final ModConfigSpec.DoubleValue ELECTRICAL_SCALE = BUILDER
            .defineInRange("electrokinesis.scale", 1.0, 0.1, 4.0);

    public static final ModConfigSpec.BooleanValue SCAN_VISIBLE = BUILDER
            .define("scanner.visible", true);

    public static final ModConfigSpec.IntValue SCAN_X = BUILDER
            .defineInRange("scanner.x", 0, -10000, 10000);

    public static final ModConfigSpec.IntValue SCAN_Y = BUILDER
            .defineInRange("scanner.y", 0, -10000, 10000);

    public static final ModConfigSpec.DoubleValue SCAN_SCALE = BUILDER
            .defineInRange("scanner.scale", 1.0, 0.1, 4.0);

    public static final ModConfigSpec.BooleanValue AI_VISIBLE = BUILDER
            .define("ai.visible", true);

    public static final ModConfigSpec.IntValue AI_X = BUILDER
            .defineInRange("ai.x", 8, -10000, 10000);

    public static final ModConfigSpec.IntValue AI_Y = BUILDER
            .defineInRange("ai.y", 90, -10000, 10000);

    public static final ModConfigSpec.DoubleValue AI_SCALE = BUILDER
            .defineInRange("ai.scale", 1.0, 0.1, 4.0);

    /**
     * Static fields initialise in source order, so this build must stay below the last define or
     * later entries would be left out of the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private StaminaHudConfig() {}

    /**
     * The values set here repeat the defaults given to defineInRange above; if a default changes,
     * both places need the same number or a reset would disagree with a fresh config.
     */
    public static void reset() {
        VISIBLE.set(true);
        X.set(55);
        Y.set(1);
        SCALE.set(0.22);
        // Saving the shared spec writes every entry, not just the four just reset.
        SPEC.save();
    }

    public static void resetUmbra() {
        UMBRA_VISIBLE.set(true);
        UMBRA_X.set(330);
        UMBRA_Y.set(233);
        UMBRA_SCALE.set(0.065);
        SPEC.save();
    }

    public static void resetSolar() {
        SOLAR_VISIBLE.set(true);
        SOLAR_X.set(335);
        SOLAR_Y.set(222);
        SOLAR_SCALE.set(1.0);
        SPEC.save();
    }
    public static void resetElectrical() {
        ELECTRICAL_VISIBLE.set(true);
        ELECTRICAL_X.set(25);
        ELECTRICAL_Y.set(32);
        ELECTRICAL_SCALE.set(1.0);
        SPEC.save();
    }

    public static void resetScan() {
        SCAN_VISIBLE.set(true);
        SCAN_X.set(0);
        SCAN_Y.set(0);
        SCAN_SCALE.set(1.0);
        SPEC.save();
    }

    public static void resetAI() {
        AI_VISIBLE.set(true);
        AI_X.set(8);
        AI_Y.set(90);
        AI_SCALE.set(1.0);
        SPEC.save();
    }
}
