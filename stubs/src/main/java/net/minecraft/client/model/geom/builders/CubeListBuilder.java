// Stand-in for Minecraft's CubeListBuilder: only the members Fenvilia uses.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
