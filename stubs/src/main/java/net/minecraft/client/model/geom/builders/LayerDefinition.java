// Stand-in for Minecraft's LayerDefinition: only the members Fenvilia uses.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
