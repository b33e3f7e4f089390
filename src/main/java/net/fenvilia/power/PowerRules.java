/*
 * Declares the mod's world game rules under the fenvilia namespace and queues each one on a single
 * deferred register, so the game creates it during registry setup. Integer rules come from one
 * helper with a floor of zero. Float rules come from another helper that caps each one at its own
 * maximum. Boolean rules and the bounded severity rule are written out in full. Other code reads a
 * rule through its public holder, which resolves only after register has attached the deferred
 * register to the mod event bus.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PowerRules {
    /**
     * Every rule below is queued here, and nothing is created until register(IEventBus) hands this
     * register to the mod bus; the suppliers run only then.
     */
    private static final DeferredRegister<GameRule<?>> RULES =
            DeferredRegister.create(Registries.GAME_RULE, "fenvilia");

    /**
     * Integer rules accept 0 up to Integer.MAX_VALUE, both from commands and in saved data; the
     * second argument is only the default.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> SKILLPOINT_RATE = integer("skillpoint_rate", 1000);
    /**
     * Float rules take a default and an upper bound, and the command argument and the codec both
     * reject values below 0 or above that bound. For example, stamina_rate defaults to 0.75 within
     * 0 to 100.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> STAMINA_RATE = decimal("stamina_rate", 0.75f, 100.0f);
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> STAMINA_PROGRESS_RATE = integer("stamina_progress_rate", 1);
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> STAMINA_DEATH_LOSS = decimal("stamina_death_loss", 2.0f, 100.0f);
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> DEVELOPMENT_DEATH_LOSS = decimal("development_death_loss", 0.5f, 100.0f);
    /**
     * Float.MAX_VALUE as the bound leaves this rule and the next with no practical ceiling.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> ATTRIBUTE_PROGRESS_RATE = decimal("attribute_progress_rate", 100.0f, Float.MAX_VALUE);
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> MOB_ABILITY_FREQUENCY = decimal("mob_ability_frequency", 100.0f, Float.MAX_VALUE);
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> MACHINE_PROCESSING_SECONDS = integer("machine_processing_seconds", 3600);
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> MACHINE_RECALIBRATION_CHANCE = decimal("machine_recalibration_chance", 10.0f, 100.0f);
    /**
     * The int converter maps true to 1 and false to 0.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> REQUIRE_RESEARCH =
            RULES.register("require_research", () -> new GameRule<>(
                    GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
                    GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of()));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> ABILITY_DESTRUCTION =
            RULES.register("ability_destruction", () -> new GameRule<>(
                    GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
                    GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of()));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> TIME_ABILITIES_AFFECT_WORLD_TIME =
            RULES.register("time_abilities_affect_world_time", () -> new GameRule<>(
                    GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
                    GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of()));

    /**
     * Unlike the three boolean rules above, this one defaults to false.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> CAN_INJECT_PLAYERS =
            RULES.register("can_inject_players", () -> new GameRule<>(
                    GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
                    GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, false, FeatureFlagSet.of()));

    public static final DeferredHolder<GameRule<?>, GameRule<Float>> LIMB_LOSS_CHANCE = decimal("limb_loss_chance", 0.0f, 100.0f);

    /**
     * Built directly rather than through integer() so it can carry a range of 1 to 8, enforced in
     * both the command argument and the codec, with a default of 3.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> LIMB_LOSS_SEVERITY =
            RULES.register("limb_loss_severity", () -> new GameRule<>(
                    GameRuleCategory.PLAYER, GameRuleType.INT, IntegerArgumentType.integer(1, 8),
                    GameRuleTypeVisitor::visitInteger, Codec.intRange(1, 8), i -> i, 3, FeatureFlagSet.of()));

    /**
     * Only static holders live here, so the class is never instantiated.
     */
    private PowerRules() {
    }

    /**
     * Float rules use Math::round as their int converter, so 0.75 becomes 1, 0.5 also becomes 1
     * because Math.round rounds halves up, and 0.0 stays 0.
     */
    private static DeferredHolder<GameRule<?>, GameRule<Float>> decimal(String name, float defaultValue, float max) {
        // Looks up the type by name, so a FENVILIA_FLOAT constant must exist on GameRuleType
        // before this supplier runs. The visitor does nothing for these rules.
        return RULES.register(name, () -> new GameRule<>(
                GameRuleCategory.PLAYER, GameRuleType.valueOf("FENVILIA_FLOAT"), FloatArgumentType.floatArg(0.0f, max),
                (visitor, rule) -> {
                }, Codec.floatRange(0.0f, max), Math::round, defaultValue, FeatureFlagSet.of()));
    }

    /**
     * The lower bound of 0 applies to every rule built here; a rule needing a different floor,
     * like limb_loss_severity, is built by hand.
     */
    private static DeferredHolder<GameRule<?>, GameRule<Integer>> integer(String name, int defaultValue) {
        return RULES.register(name, () -> new GameRule<>(
                GameRuleCategory.PLAYER, GameRuleType.INT, IntegerArgumentType.integer(0),
                GameRuleTypeVisitor::visitInteger, Codec.intRange(0, Integer.MAX_VALUE), i -> i,
                defaultValue, FeatureFlagSet.of()));
    }

    /**
     * Must be called with the mod event bus during setup; until then every holder in this class is
     * unbound.
     */
    public static void register(IEventBus modBus) {
        RULES.register(modBus);
    }
}
