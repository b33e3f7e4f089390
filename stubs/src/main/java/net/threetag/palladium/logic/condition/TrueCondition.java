// Stand-in for Palladium's TrueCondition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.registry.PalladiumRegistries;

/** The condition that always holds ("palladium:true"). */
public class TrueCondition implements Condition {
    public static final TrueCondition INSTANCE = new TrueCondition();

    private TrueCondition() {
    }

    @Override
    public boolean test(DataContext context) {
        return true;
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Reads "palladium:true" with no settings. */
    public static final class Serializer extends ConditionSerializer<TrueCondition> {
        static final Serializer INSTANCE = new Serializer();

        static {
            PalladiumRegistries.CONDITION_SERIALIZER.register(Identifier.fromNamespaceAndPath("palladium", "true"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public MapCodec<TrueCondition> codec() {
            return MapCodec.unit(TrueCondition.INSTANCE);
        }
    }
}
