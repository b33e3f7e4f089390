// Stand-in for Minecraft's ModelLayerLocation: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
