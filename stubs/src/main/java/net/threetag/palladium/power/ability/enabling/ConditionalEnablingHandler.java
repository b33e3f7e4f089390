// Stand-in for Palladium's condition-based enabling handler ("palladium:conditional"), which ability data uses.
package net.threetag.palladium.power.ability.enabling;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.registry.PalladiumRegistries;

/** Enables an ability while all of its conditions hold. */
public class ConditionalEnablingHandler extends EnablingHandler {
    private final List<Condition> conditions;

    public ConditionalEnablingHandler(List<Condition> conditions) {
        this.conditions = List.copyOf(conditions);
    }

    @Override
    public boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context) {
        return Condition.checkConditions(this.conditions, context);
    }

    @Override
    public EnablingHandlerSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Reads "palladium:conditional" with its "conditions". */
    public static final class Serializer extends EnablingHandlerSerializer<ConditionalEnablingHandler> {
        static final Serializer INSTANCE = new Serializer();
        private static final MapCodec<ConditionalEnablingHandler> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Condition.CODEC.listOf().fieldOf("conditions").forGetter(h -> h.conditions)
        ).apply(i, ConditionalEnablingHandler::new));

        static {
            PalladiumRegistries.ABILITY_ENABLING_HANDLER.register(Identifier.fromNamespaceAndPath("palladium", "conditional"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public MapCodec<ConditionalEnablingHandler> codec() {
            return CODEC;
        }
    }
}
