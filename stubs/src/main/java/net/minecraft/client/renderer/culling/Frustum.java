// Stand-in for Minecraft's Frustum: only the members Fenvilia uses.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The visible volume of a view: projection times view matrix, tested relative to the camera position. */
public class Frustum {
    private final FrustumIntersection intersection;
    private double camX;
    private double camY;
    private double camZ;

    /** A frustum for the given view (rotation) and projection matrices. */
    public Frustum(Matrix4f view, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(view));
    }

    /** Places the frustum's apex at the camera position. */
    public void prepare(double x, double y, double z) {
        this.camX = x;
        this.camY = y;
        this.camZ = z;
    }

    /** Whether any part of the box lies inside the frustum. */
    public boolean isVisible(net.minecraft.world.phys.AABB box) {
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
