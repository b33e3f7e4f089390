// Stand-in for Palladium's PalladiumEntityDataTypes: only the members Fenvilia uses.
package net.threetag.palladium.entity.data;

import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.superpower.EntitySuperpowerHandler;

public class PalladiumEntityDataTypes {
    /** The powers granted to a living entity. */
    public static final Supplier<PalladiumEntityDataType<EntitySuperpowerHandler>> SUPERPOWER_HANDLER =
            type(entity -> new EntitySuperpowerHandler((LivingEntity) entity));
    /** The powers a living entity holds, with their running abilities (the same handler as {@link PowerUtil#getPowerHandler}). */
    public static final Supplier<PalladiumEntityDataType<EntityPowerHandler>> POWER_HANDLER =
            type(entity -> PowerUtil.getPowerHandler((LivingEntity) entity));

    private static <T> Supplier<PalladiumEntityDataType<T>> type(Function<Entity, T> factory) {
        PalladiumEntityDataType<T> type = new PalladiumEntityDataType<>(factory);
        return () -> type;
    }
}
