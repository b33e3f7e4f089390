// Stand-in for Minecraft's GameRules: only the members Fenvilia uses.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.flag.FeatureFlagSet;

public class GameRules {
    public static final GameRule<Boolean> BLOCK_DROPS = bool(GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> LIMITED_CRAFTING = bool(GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> MOB_GRIEFING = bool(GameRuleCategory.MOBS, true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>(GameRuleCategory.PLAYER, GameRuleType.INT,
            IntegerArgumentType.integer(0), GameRuleTypeVisitor::visitInteger, Codec.intRange(0, Integer.MAX_VALUE), i -> i, 3, FeatureFlagSet.of());

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    /**
     * The rule gets no id and joins no registry, unlike Minecraft, which registers each game rule
     * under its name.
     */
    private static GameRule<Boolean> bool(GameRuleCategory category, boolean defaultValue) {
        return new GameRule<>(category, GameRuleType.BOOL, BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean,
                Codec.BOOL, b -> b ? 1 : 0, defaultValue, FeatureFlagSet.of());
    }

    /** The rule's value: as set, else its default. */
    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : (T) value;
    }

    /** Sets the rule's value (as the /gamerule command does). */
    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
