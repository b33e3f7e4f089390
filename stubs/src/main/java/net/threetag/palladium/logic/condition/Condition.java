// Stand-in for Palladium's Condition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import java.util.List;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.SerializerDispatch;

public interface Condition {
    /** One condition by its "type", or a list of conditions that must all hold. */
    Codec<Condition> CODEC = AllConditions.codec();

    /** Whether the condition holds in the context. */
    boolean test(DataContext context);

    ConditionSerializer<?> getSerializer();

    /** True when every condition holds (an empty list holds). */
    static boolean checkConditions(List<Condition> conditions, DataContext context) {
        for (Condition condition : conditions) {
            if (!condition.test(context)) return false;
        }
        return true;
    }
}

/** A list of conditions read where one condition is expected: holds when all hold. */
record AllConditions(List<Condition> conditions) implements Condition {
    static Codec<Condition> codec() {
        Codec<Condition> single = SerializerDispatch.codec(PalladiumRegistries.CONDITION_SERIALIZER,
                Condition::getSerializer, ConditionSerializer::codec);
        return Codec.either(single, single.listOf()).xmap(
                either -> either.map(condition -> condition, AllConditions::new),
                condition -> condition instanceof AllConditions all ? Either.right(all.conditions()) : Either.left(condition));
    }

    @Override
    public boolean test(DataContext context) {
        return Condition.checkConditions(this.conditions, context);
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        throw new UnsupportedOperationException("A condition list is written as a list, not by a serializer");
    }
}
