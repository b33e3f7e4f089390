// Stand-in for Minecraft's PartPose: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

/** A model part's offset (pixels), rotation (radians) and scale. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0, 1, 1, 1);
}
