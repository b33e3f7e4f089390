// Stand-in for Palladium's Cost: only the members Fenvilia uses.
package net.threetag.palladium.logic.cost;

import com.mojang.serialization.Codec;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.SerializerDispatch;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.logic.context.DataContext;

public abstract class Cost {
    /** One cost by its "type". */
    public static final Codec<Cost> CODEC = SerializerDispatch.codec(PalladiumRegistries.COST_SERIALIZER, Cost::getSerializer, CostSerializer::codec);

    /** Whether the entity can pay this cost. */
    public abstract boolean hasEnoughCurrency(LivingEntity entity);

    /** Takes the cost from the entity. */
    public abstract void consumeCurrency(LivingEntity entity);

    /** How the cost is shown in the power screen. */
    public abstract CostDisplay createDisplay(DataContext context);

    public abstract CostSerializer<?> getSerializer();
}
