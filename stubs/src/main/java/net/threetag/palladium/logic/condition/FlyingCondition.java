// Stand-in for Palladium's FlyingCondition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

import com.mojang.serialization.MapCodec;
import net.threetag.palladium.logic.context.DataContext;

public class FlyingCondition implements Condition {
    public static final FlyingCondition INSTANCE = new FlyingCondition();
    private static final ConditionSerializer<FlyingCondition> SERIALIZER = new ConditionSerializer<>() {
        @Override
        public MapCodec<FlyingCondition> codec() {
            return MapCodec.unit(INSTANCE);
        }
    };

    /** The context entity is flying: creative-style flight or gliding. */
    @Override
    public boolean test(DataContext context) {
        if (context.getPlayer() != null && context.getPlayer().getAbilities().flying) return true;
        return context.getLivingEntity() != null && context.getLivingEntity().isFallFlying();
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        return SERIALIZER;
    }
}
