// Stand-in for Palladium's NotCondition: only the members Fenvilia's data uses.
package net.threetag.palladium.logic.condition;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.registry.PalladiumRegistries;

/** Holds when its conditions do not all hold ("palladium:not"). */
public record NotCondition(List<Condition> conditions) implements Condition {
    @Override
    public boolean test(DataContext context) {
        return !Condition.checkConditions(this.conditions, context);
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Reads "palladium:not" with its "conditions" list. */
    public static final class Serializer extends ConditionSerializer<NotCondition> {
        static final Serializer INSTANCE = new Serializer();

        static {
            PalladiumRegistries.CONDITION_SERIALIZER.register(Identifier.fromNamespaceAndPath("palladium", "not"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public MapCodec<NotCondition> codec() {
            return Condition.CODEC.listOf().fieldOf("conditions").xmap(NotCondition::new, NotCondition::conditions);
        }
    }
}
