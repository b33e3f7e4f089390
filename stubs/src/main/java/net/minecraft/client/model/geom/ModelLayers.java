// Stand-in for Minecraft's ModelLayers: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
