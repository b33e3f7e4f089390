// Stand-in for Palladium's PalladiumRegistries: only the members Fenvilia uses.
package net.threetag.palladium.registry;

import net.minecraft.core.Registry;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.cost.CostSerializer;
import net.threetag.palladium.logic.value.ValueSerializer;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.enabling.EnablingHandlerSerializer;
import net.threetag.palladium.power.ability.keybind.KeyBindTypeSerializer;

public class PalladiumRegistries {
    public static final Registry<net.threetag.palladium.entity.flight.FlightTypeSerializer<?>> FLIGHT_TYPE_SERIALIZERS = Registry.forKey(PalladiumRegistryKeys.FLIGHT_TYPE_SERIALIZERS);
    public static final Registry<AbilitySerializer<?>> ABILITY_SERIALIZER = Registry.forKey(PalladiumRegistryKeys.ABILITY_SERIALIZER);
    public static final Registry<net.threetag.palladium.power.provider.PowerProvider> POWER_PROVIDER = Registry.forKey(PalladiumRegistryKeys.POWER_PROVIDER);
    public static final Registry<ConditionSerializer<?>> CONDITION_SERIALIZER = Registry.forKey(PalladiumRegistryKeys.CONDITION_SERIALIZER);
    public static final Registry<ActionSerializer<?>> ACTION_SERIALIZER = Registry.forKey(PalladiumRegistryKeys.ACTION_SERIALIZER);
    public static final Registry<ValueSerializer<?>> VALUE_SERIALIZER = Registry.forKey(PalladiumRegistryKeys.VALUE_SERIALIZER);
    public static final Registry<CostSerializer<?>> COST_SERIALIZER = Registry.forKey(PalladiumRegistryKeys.COST_SERIALIZER);
    public static final Registry<KeyBindTypeSerializer<?>> KEY_BIND_TYPE_SERIALIZER = Registry.forKey(PalladiumRegistryKeys.KEY_BIND_TYPE_SERIALIZER);
    public static final Registry<EnablingHandlerSerializer<?>> ABILITY_ENABLING_HANDLER = Registry.forKey(PalladiumRegistryKeys.ABILITY_ENABLING_HANDLER);
}
