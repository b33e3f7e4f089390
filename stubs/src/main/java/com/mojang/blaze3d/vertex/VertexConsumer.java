// Stand-in for Blaze3D's VertexConsumer: only the members Fenvilia uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Takes vertices: position under a pose, then colour, texture, overlay, light and normal. The
 * stand-in keeps the transformed positions and colours so what was built can be inspected.
 */
public class VertexConsumer {
    /** One vertex: position after the pose, ARGB colour. */
    public record Vertex(float x, float y, float z, int color) {}

    private final List<Vertex> vertices = new ArrayList<>();

    public List<Vertex> vertices() {
        return vertices;
    }

    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
        vertices.add(new Vertex(p.x, p.y, p.z, -1));
        return this;
    }

    public VertexConsumer addVertex(PoseStack.Pose pose, Vector3f position) {
        return addVertex(pose, position.x, position.y, position.z);
    }

    public VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        vertices.add(new Vertex(p.x, p.y, 0F, -1));
        return this;
    }

    public VertexConsumer setColor(int argb) {
        if (!vertices.isEmpty()) {
            Vertex last = vertices.removeLast();
            vertices.add(new Vertex(last.x(), last.y(), last.z(), argb));
        }
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        // UV, overlay, light and normal are dropped here; a Blaze3D buffer writes them.
        return this;
    }

    public VertexConsumer setOverlay(int overlay) {
        return this;
    }

    public VertexConsumer setLight(int light) {
        return this;
    }

    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }
}
