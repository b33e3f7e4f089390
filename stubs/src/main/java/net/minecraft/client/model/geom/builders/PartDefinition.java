// Stand-in for Minecraft's PartDefinition: only the members Fenvilia uses.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}
