// Stand-in for Palladium's ModelLayerManager: only the members Fenvilia uses.
package net.threetag.palladium.client.model;

public class ModelLayerManager {
    /** The id of its reload listener. */
    public static final net.minecraft.resources.Identifier ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("palladium", "model_layers");
}
