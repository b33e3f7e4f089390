// Stand-in for Palladium's AbilityUtil: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

public class AbilityUtil {
    /** Every ability instance of every power the entity has. */
    public static List<AbilityInstance<?>> getInstances(LivingEntity entity) {
        List<AbilityInstance<?>> instances = new ArrayList<>();
        for (PowerInstance power : PowerUtil.getPowerHandler(entity).getPowers()) instances.addAll(power.getAbilities().values());
        return instances;
    }

    /** Whether an enabled ability of that kind runs on the entity. */
    public static boolean isTypeEnabled(LivingEntity entity, AbilitySerializer<?> serializer) {
        for (AbilityInstance<?> instance : getInstances(entity)) {
            if (instance.isEnabled() && instance.getAbility().getSerializer() == serializer) return true;
        }
        return false;
    }
}
