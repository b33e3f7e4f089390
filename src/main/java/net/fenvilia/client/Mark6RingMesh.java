/*
 * Builds a ring once at class load by sweeping an eight-point chamfered cross-section through 24
 * sectors and adding ribs, a bevel strip and seams, 272 flat-shaded quads in all. submit skips
 * drawing while nearly hidden, slides and folds the ring by time, and streams each vertex with one
 * light value into a cutout render type.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

final class Mark6RingMesh {
    private static final Identifier MATERIAL = Identifier.parse("fenvilia:textures/models/exosuit/dressing6/machinery.png");
    private static final int SECTIONS = 24;
    private record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}
    private static final double[][] PROFILE = {
            {24.0D, 8.1D}, {24.6D, 7.5D}, {31.0D, 7.5D}, {31.7D, 8.2D},
            {31.7D, 12.5D}, {31.0D, 13.2D}, {24.6D, 13.2D}, {24.0D, 12.5D}
    };

    static void submit(SubmitCustomGeometryEvent event, PoseStack pose, double time, int light) {
        double visible = Mark6DressingVisuals.ease(0.0D, 2.1D, time) * (1.0D - Mark6DressingVisuals.ease(24.2D, 26.0D, time));
        if (visible < 0.001D) return;
        // Slide the canopy in by visibility and fold it about its hinge.
        pose.pushPose();
        pose.translate(0.0D, 1.5D, 0.0D);
        pose.scale(-0.0625F, -0.0625F, 0.0625F);
        pose.translate(0.0D, 12.0D + 58.0D * (1.0D - visible), 10.0D);
        pose.mulPose(Axis.XP.rotation((float) Mark6DressingVisuals.foldAngle(time)));
        // PoseStack steps apply to vertices last-first: this one moves the pivot (0, 12, 10) to
        // the origin, the fold turns about it, and the earlier translate sets it at y = 12 + 58·(1
        // − visible), from 70 when hidden down to 12 when shown.
        pose.translate(0.0F, -12.0F, -10.0F);
        event.getSubmitNodeCollector().submitCustomGeometry(pose, RenderTypes.entityCutout(MATERIAL), (matrix, buffer) -> {
            for (Vertex v : VERTICES) {
                buffer.addVertex(matrix, v.x, v.y, v.z).setColor(-1).setUv(v.u, v.v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(matrix, v.nx, v.ny, v.nz);
            }
        });
        pose.popPose();
    }

    /**
     * Declared after PROFILE so static initialization has it ready; above PROFILE, build() would
     * read null.
     */
    private static final List<Vertex> VERTICES = build();

    private static List<Vertex> build() {
        ArrayList<Vertex> vertices = new ArrayList<>();
        for (int n = 0; n < SECTIONS; n++) {
            double a = Math.TAU * n / SECTIONS;
            double b = Math.TAU * (n + 1) / SECTIONS;
            for (int edge = 0; edge < PROFILE.length; edge++) {
                double[] p = PROFILE[edge];
                double[] q = PROFILE[(edge + 1) % PROFILE.length];
                // Tile 0 for the flat faces at z 7.5 and 13.2 (edges 1, 5), tile 1 for the inner
                // and outer rims (edges 7, 3), tile 5 for the four chamfers.
                int tile = (edge == 1 || edge == 5) ? 0 : ((edge == 3 || edge == 7) ? 1 : 5);
                quad(vertices, point(a, p[0], p[1]), point(b, p[0], p[1]), point(b, q[0], q[1]), point(a, q[0], q[1]), tile);
            }
            // Two ribs, a bevel strip, and a seam on every third sector.
            band(vertices, a, b, 25.05D, 25.16D, 7.46D, 1);
            band(vertices, a, b, 30.45D, 30.57D, 7.46D, 1);
            band(vertices, a, b, 23.65D, 23.95D, 8.70D, 2);
            if (n % 3 == 0) band(vertices, a + (b - a) * 0.35D, a + (b - a) * 0.65D, 28.0D, 28.65D, 7.44D, 2);
        }
        return List.copyOf(vertices);
    }

    private static Vector3f point(double angle, double radius, double z) {
        // Radii are scaled by 1.15 about the centre (0, 12), so the profile's 24 to 31.7 becomes
        // 27.6 to about 36.46.
        return new Vector3f((float) (radius * 1.15D * Math.cos(angle)), (float) (12D + radius * 1.15D * Math.sin(angle)), (float) z);
    }

    private static void band(List<Vertex> out, double a, double b, double inner, double outer, double z, int tile) {
        quad(out, point(a, inner, z), point(b, inner, z), point(b, outer, z), point(a, outer, z), tile);
    }

    private static void quad(List<Vertex> out, Vector3f a, Vector3f b, Vector3f c, Vector3f d, int tile) {
        // One flat normal from (b − a) × (d − a) serves all four corners.
        Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a)).normalize();
        Vector3f[] vertices = {a, b, c, d};
        for (int n = 0; n < 4; n++) {
            Vector3f p = vertices[n];
            // Each quad maps the same 8×8 texel patch at x = 16·tile + 2, y = 2 of a 128×32
            // texture; tile 5 covers u 82/128 to 90/128.
            float u = (tile * 16 + 2 + (n == 1 || n == 2 ? 8 : 0)) / 128.0F;
            float w = (2 + (n >= 2 ? 8 : 0)) / 32.0F;
            out.add(new Vertex(p.x, p.y, p.z, u, w, normal.x, normal.y, normal.z));
        }
    }

    private Mark6RingMesh() {
    }
}
