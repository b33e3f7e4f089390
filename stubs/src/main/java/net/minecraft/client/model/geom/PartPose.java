// Stand-in for Minecraft's PartPose: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

public class PartPose {
}
