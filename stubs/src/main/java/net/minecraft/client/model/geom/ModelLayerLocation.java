// Stand-in for Minecraft's ModelLayerLocation: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** A model id and one of its layers. */
public record ModelLayerLocation(Identifier model, String layer) {
}
