// Stand-in for Minecraft's MeshDefinition: only the members Fenvilia uses.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
