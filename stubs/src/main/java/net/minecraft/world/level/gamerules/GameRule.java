// Stand-in for Minecraft's GameRule: only the members Fenvilia uses.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.serialization.Codec;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;
import net.minecraft.world.flag.FeatureFlagSet;

public class GameRule<T> {
    private final GameRuleCategory category;
    private final GameRuleType type;
    private final ArgumentType<T> argument;
    private final BiConsumer<GameRuleTypeVisitor, GameRule<T>> visitor;
    private final Codec<T> codec;
    private final ToIntFunction<T> asInt;
    private final T defaultValue;
    private final FeatureFlagSet requiredFeatures;

    /**
     * A rule: its category and type, the command argument and codec its value is read with, how
     * it reads as an integer, and its default.
     */
    public GameRule(GameRuleCategory category, GameRuleType type, ArgumentType<T> argument,
                    BiConsumer<GameRuleTypeVisitor, GameRule<T>> visitor, Codec<T> codec, ToIntFunction<T> asInt,
                    T defaultValue, FeatureFlagSet requiredFeatures) {
        this.category = category;
        this.type = type;
        this.argument = argument;
        this.visitor = visitor;
        this.codec = codec;
        this.asInt = asInt;
        this.defaultValue = defaultValue;
        this.requiredFeatures = requiredFeatures;
    }

    /** How the /gamerule command reads a value of this rule. */
    public ArgumentType<T> argument() {
        return argument;
    }

    /** The value a world starts with. */
    public T defaultValue() {
        return defaultValue;
    }
}
