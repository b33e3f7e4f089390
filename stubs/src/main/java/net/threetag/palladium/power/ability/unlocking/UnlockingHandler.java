// Stand-in for Palladium's UnlockingHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.unlocking;

import com.mojang.serialization.Codec;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Decides whether an ability is unlocked. */
public abstract class UnlockingHandler {

    /** The unlocking handlers a power file can name; the stand-in knows the buyable one. */
    public static final Codec<UnlockingHandler> CODEC = BuyableUnlockingHandler.CODEC.xmap(h -> h, h -> (BuyableUnlockingHandler) h);

    /** Whether the ability is unlocked for the entity now. */
    public abstract boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context);
}
