// Stand-in for Palladium's PalladiumRegistryKeys: only the members Fenvilia uses.
package net.threetag.palladium.registry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.cost.CostSerializer;
import net.threetag.palladium.logic.value.ValueSerializer;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.enabling.EnablingHandlerSerializer;
import net.threetag.palladium.power.ability.keybind.KeyBindTypeSerializer;

public class PalladiumRegistryKeys {
    public static final ResourceKey<Registry<Power>> POWER = key("power");
    public static final ResourceKey<Registry<net.threetag.palladium.power.provider.PowerProvider>> POWER_PROVIDER = key("power_provider");
    public static final ResourceKey<Registry<AbilitySerializer<?>>> ABILITY_SERIALIZER = key("ability_serializer");
    public static final ResourceKey<Registry<ConditionSerializer<?>>> CONDITION_SERIALIZER = key("condition_serializer");
    public static final ResourceKey<Registry<ActionSerializer<?>>> ACTION_SERIALIZER = key("action_serializer");
    public static final ResourceKey<Registry<ValueSerializer<?>>> VALUE_SERIALIZER = key("value_serializer");
    public static final ResourceKey<Registry<CostSerializer<?>>> COST_SERIALIZER = key("cost_serializer");
    public static final ResourceKey<Registry<KeyBindTypeSerializer<?>>> KEY_BIND_TYPE_SERIALIZER = key("key_bind_type_serializer");
    public static final ResourceKey<Registry<EnablingHandlerSerializer<?>>> ABILITY_ENABLING_HANDLER = key("ability_enabling_handler");

    public static final ResourceKey<Registry<net.threetag.palladium.entity.flight.FlightTypeSerializer<?>>> FLIGHT_TYPE_SERIALIZERS = key("flight_type_serializers");

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("palladium", name));
    }
}
