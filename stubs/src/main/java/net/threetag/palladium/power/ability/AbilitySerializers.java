// Stand-in for Palladium's AbilitySerializers: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.registry.PalladiumRegistries;

public class AbilitySerializers {
    /**
     * Registered at class load, the supplier returning that one instance; Palladium uses a
     * deferred register instead.
     */
    private static final FlightAbility.Serializer FLIGHT_SERIALIZER = register("flight", new FlightAbility.Serializer());
    public static final java.util.function.Supplier<FlightAbility.Serializer> FLIGHT = () -> FLIGHT_SERIALIZER;

    private static final ShowBothArmsAbility.Serializer SHOW_BOTH_ARMS_SERIALIZER = register("show_both_arms", new ShowBothArmsAbility.Serializer());
    public static final java.util.function.Supplier<ShowBothArmsAbility.Serializer> SHOW_BOTH_ARMS = () -> SHOW_BOTH_ARMS_SERIALIZER;

    private static final RenderLayerAbility.Serializer RENDER_LAYER_SERIALIZER = register("render_layer", new RenderLayerAbility.Serializer());
    public static final java.util.function.Supplier<RenderLayerAbility.Serializer> RENDER_LAYER = () -> RENDER_LAYER_SERIALIZER;


    // Registers one of Palladium's own ability serializers as "palladium:<name>".
    static <T extends AbilitySerializer<?>> T register(String name, T serializer) {
        PalladiumRegistries.ABILITY_SERIALIZER.register(Identifier.fromNamespaceAndPath("palladium", name), serializer);
        return serializer;
    }
}
