// Stand-in for Palladium's EnablingHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.enabling;

import com.mojang.serialization.Codec;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.SerializerDispatch;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Decides when an unlocked ability is enabled. */
public abstract class EnablingHandler {

    /** One enabling handler by its "type". */
    public static final Codec<EnablingHandler> CODEC = SerializerDispatch.codec(PalladiumRegistries.ABILITY_ENABLING_HANDLER,
            EnablingHandler::getSerializer, EnablingHandlerSerializer::codec);

    /** Whether the ability should be enabled this tick. */
    public abstract boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context);

    /** Runs every tick after the enabled state was decided. */
    public void tick(LivingEntity entity, AbilityInstance<?> ability, boolean enabled) {
    }

    public abstract EnablingHandlerSerializer<?> getSerializer();
}
