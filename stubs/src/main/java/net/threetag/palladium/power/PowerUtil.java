// Stand-in for Palladium's PowerUtil: only the members Fenvilia uses.
package net.threetag.palladium.power;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public class PowerUtil {
    /** Whether the entity holds the power with this id. */
    public static boolean hasPower(LivingEntity entity, net.minecraft.resources.Identifier id) {
        EntityPowerHandler handler = getPowerHandler(entity);
        return handler != null && handler.getPowerInstance(id) != null;
    }


    private static final Map<LivingEntity, EntityPowerHandler> HANDLERS = new WeakHashMap<>();

    /** The entity's power handler, made on first use. */
    public static EntityPowerHandler getPowerHandler(LivingEntity entity) {
        if (entity == null) return null;
        synchronized (HANDLERS) {
            return HANDLERS.computeIfAbsent(entity, EntityPowerHandler::new);
        }
    }

}
