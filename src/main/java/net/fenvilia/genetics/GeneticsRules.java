/*
 * Registers three percentage game rules in the mob category: mutation chance, hidden gene
 * expression chance, and the share of mobs that spawn with powers. Each is a float limited to
 * 0–100, both as a command argument and in its codec. register must be given the mod event bus for
 * the holders to resolve.
 */
package net.fenvilia.genetics;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GeneticsRules {
    private static final DeferredRegister<GameRule<?>> RULES = DeferredRegister.create(Registries.GAME_RULE, "fenvilia");

    public static final DeferredHolder<GameRule<?>, GameRule<Float>> MUTATION = percentage("mutation_chance", 1.0F);
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> EXPRESSION = percentage("hidden_gene_expression_chance", 20.0F);
    /**
     * Defaults are 1% mutation, 20% expression and 0.2% of mobs spawning with powers.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> NATURAL_SPAWN = percentage("mobs_with_powers", 0.2F);

    private GeneticsRules() {
    }

    private static DeferredHolder<GameRule<?>, GameRule<Float>> percentage(String id, float initial) {
        // The rule type is looked up by name, so FENVILIA_FLOAT must exist in GameRuleType when
        // the supplier runs. The integer view rounds the float, so 0.2 reads as 0 and 20.0 as 20.
        return RULES.register(id, () -> new GameRule<>(
                GameRuleCategory.MOBS,
                GameRuleType.valueOf("FENVILIA_FLOAT"),
                FloatArgumentType.floatArg(0.0F, 100.0F),
                (visitor, rule) -> {},
                Codec.floatRange(0.0F, 100.0F),
                value -> Math.round(value),
                initial,
            FeatureFlagSet.of()
        ));
    }

    public static void register(IEventBus bus) {
        RULES.register(bus);
    }
}
