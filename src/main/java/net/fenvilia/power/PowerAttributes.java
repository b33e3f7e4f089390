/*
 * Registers five synced attributes: stamina replenishment and four multipliers built by one
 * helper, all ranged 0 to 1024 with a default of 1. register hooks the deferred register to the
 * mod bus and, during attribute modification, attaches each attribute to every entity type the
 * event offers, skipping types that already have it.
 */
package net.fenvilia.power;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/// Registers Fenvilia's attributes and adds them to every living entity type.
public final class PowerAttributes {
    private static final DeferredRegister<Attribute> TYPES =
            DeferredRegister.create(Registries.ATTRIBUTE, "fenvilia");

    /**
     * Declared inline but matches the helper's range, default and attribute.fenvilia.<id>
     * translation key.
     */
    public static final DeferredHolder<Attribute, Attribute> STAMINA_REPLENISHMENT =
            TYPES.register("stamina_replenishment",
                    () -> new RangedAttribute("attribute.fenvilia.stamina_replenishment", 1d, 0d, 1024d)
                            .setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> CYBERNETIC_CAPACITY =
            multiplier("cybernetic_capacity_multiplier");
    public static final DeferredHolder<Attribute, Attribute> PSYCHOSIS_FREQUENCY =
            multiplier("cyberpsychosis_frequency");
    public static final DeferredHolder<Attribute, Attribute> PSYCHOSIS_DURATION =
            multiplier("cyberpsychosis_duration");
    public static final DeferredHolder<Attribute, Attribute> PSYCHOSIS_SEVERITY =
            multiplier("cyberpsychosis_severity_weight");

    /**
     * The translation key is attribute.fenvilia.<id>, for example
     * attribute.fenvilia.cyberpsychosis_duration. The default is 1, and values are clamped into 0
     * to 1024.
     */
    private static DeferredHolder<Attribute, Attribute> multiplier(String id) {
        return TYPES.register(id,
                () -> new RangedAttribute("attribute." + "fenvilia" + "." + id, 1d, 0d, 1024d)
                        .setSyncable(true));
    }

    private PowerAttributes() {}

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener((EntityAttributeModificationEvent event) -> {
            for (var type : event.getTypes()) {
                for (var attribute : List.of(STAMINA_REPLENISHMENT, CYBERNETIC_CAPACITY,
                        PSYCHOSIS_FREQUENCY, PSYCHOSIS_DURATION, PSYCHOSIS_SEVERITY)) {
                    // The has check leaves an attribute that a type already carries with its
                    // existing setup instead of adding it again.
                    if (!event.has(type, attribute)) event.add(type, attribute);
                }
            }
        });
    }
}
