// Stand-in for Palladium's BuyableUnlockingHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.unlocking;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.TrueCondition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.cost.Cost;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * An ability bought once: the buyer must meet the condition and pay every cost; from then on it
 * stays unlocked (the instance's BOUGHT flag).
 */
public class BuyableUnlockingHandler extends UnlockingHandler {

    public static final Codec<BuyableUnlockingHandler> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(h -> "palladium:buyable"),
            Cost.CODEC.listOf().optionalFieldOf("cost", List.of()).forGetter(h -> h.costs),
            Condition.CODEC.optionalFieldOf("conditions", TrueCondition.INSTANCE).forGetter(h -> h.condition)
    ).apply(i, (type, costs, condition) -> new BuyableUnlockingHandler(costs, condition)));

    /** What must hold before buying. */
    public final Condition condition;
    private final List<Cost> costs;

    public BuyableUnlockingHandler(List<Cost> costs, Condition condition) {
        this.costs = List.copyOf(costs);
        this.condition = condition == null ? TrueCondition.INSTANCE : condition;
    }

    /** Buys the ability when the condition holds and every cost can be paid; returns whether it was bought. */
    public boolean unlock(LivingEntity entity, AbilityInstance<?> ability) {
        if (ability.getOrDefault(PalladiumDataComponents.Abilities.BOUGHT.get(), false)) return false;
        if (!this.condition.test(DataContext.forAbility(entity, ability))) return false;
        for (Cost cost : this.costs) if (!cost.hasEnoughCurrency(entity)) return false;
        for (Cost cost : this.costs) cost.consumeCurrency(entity);
        ability.set(PalladiumDataComponents.Abilities.BOUGHT.get(), true);
        return true;
    }

    @Override
    public boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context) {
        return ability.getOrDefault(PalladiumDataComponents.Abilities.BOUGHT.get(), false);
    }
}
