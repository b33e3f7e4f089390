// Stand-in for Minecraft's EquipmentLayerRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.layers;

/** Draws worn equipment models; the stand-in draws nothing. */
public class EquipmentLayerRenderer {
}
