/*
 * Turns lines and circular arcs into lists of single pixels and queues each stroke as one custom
 * GUI element. raster fills a flat x,y int list by stepping along a segment, and line and arc both
 * build such lists. submit then computes their screen bounds, clips them to the current scissor
 * and queues a Stroke, which emits one quad per pixel. Arc pixel lists are cached by the centre's
 * sub-pixel offset, radius and angles, so the same arc at another whole-pixel position reuses
 * them.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

final class HolographicStrokes {
    private record Curve(double xFraction, double yFraction, double radius, double start, double end) {
    }

    /**
     * This access-ordered map drops its least recently used entry once it holds more than 256
     * entries. Each cached array is shared by every later call with an equal key.
     */
    private static final Map<Curve, int[]> CURVES = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Curve, int[]> entry) {
            return size() > 256;
        }
    };

    /**
     * Samples n + 1 evenly spaced points, where n is the ceiling of the longer axis distance and
     * at least 1. Each point is rounded, and a point equal to the one before it is skipped.
     * Example (0,0) to (3,1.5): n is 3, giving pixels (0,0), (1,1), (2,1) and (3,2).
     */
    private static void raster(List<Integer> pixels, double x, double y, double X, double Y) {
        int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(X - x), Math.abs(Y - y))));
        int oldX = Integer.MIN_VALUE;
        int oldY = Integer.MIN_VALUE;
        for (int i = 0; i <= n; i++) {
            int xx = (int) Math.round(x + (X - x) * i / n);
            int yy = (int) Math.round(y + (Y - y) * i / n);
            if (xx != oldX || yy != oldY) {
                pixels.add(xx);
                pixels.add(yy);
                oldX = xx;
                oldY = yy;
            }
        }
    }

    static void line(GuiGraphicsExtractor g, double x, double y, double X, double Y, int color) {
        if (color >>> 24 == 0) return;
        // A horizontal or vertical line becomes one fill that includes both end pixels; for
        // example, (9,0) to (20,0) fills x 9 up to 21 exclusive.
        if (x == X || y == Y) {
            g.fill((int) Math.round(Math.min(x, X)), (int) Math.round(Math.min(y, Y)),
                    (int) Math.round(Math.max(x, X)) + 1, (int) Math.round(Math.max(y, Y)) + 1, color);
            return;
        }
        var pixels = new ArrayList<Integer>();
        raster(pixels, x, y, X, Y);
        submit(g, pixels.stream().mapToInt(Integer::intValue).toArray(), 0, 0, color);
    }

    /**
     * Angles are in degrees and each point is (cos, sin) times radius, so with y pointing down,
     * larger angles turn clockwise on screen. The centre is split into a whole-pixel origin and a
     * fractional key: (240.5, 135) gives origin (240, 135) and fraction (0.5, 0).
     */
    static void arc(GuiGraphicsExtractor g, double x, double y, double radius, double start, double end, int color) {
        if (color >>> 24 == 0 || end <= start) return;
        int ox = (int) Math.floor(x);
        int oy = (int) Math.floor(y);
        var key = new Curve(x - ox, y - oy, radius, start, end);
        int[] pixels = CURVES.computeIfAbsent(key, k -> {
            var points = new ArrayList<Integer>();
            // Approximates the arc with 3-degree chords, the last one cut short at end.
            for (double a = k.start; a < k.end; a += 3.0) {
                double b = Math.min(k.end, a + 3.0);
                double r = Math.toRadians(a);
                double s = Math.toRadians(b);
                raster(points, k.xFraction + Math.cos(r) * k.radius, k.yFraction + Math.sin(r) * k.radius,
                        k.xFraction + Math.cos(s) * k.radius, k.yFraction + Math.sin(s) * k.radius);
            }
            return points.stream().mapToInt(Integer::intValue).toArray();
        });
        submit(g, pixels, ox, oy, color);
    }

    /**
     * Each pixel covers one unit, hence the +1 on the maxima. The pose is a copy of the current
     * one shifted by the origin, so the caller's later pose changes do not move the queued stroke.
     * A null bounds after clipping drops the stroke.
     */
    private static void submit(GuiGraphicsExtractor g, int[] pixels, int x, int y, int color) {
        if (pixels.length == 0) return;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int n = 0; n < pixels.length; n += 2) {
            minX = Math.min(minX, pixels[n]);
            minY = Math.min(minY, pixels[n + 1]);
            maxX = Math.max(maxX, pixels[n] + 1);
            maxY = Math.max(maxY, pixels[n + 1] + 1);
        }
        var pose = new Matrix3x2f(g.pose());
        pose.translate(x, y);
        ScreenRectangle bounds = new ScreenRectangle(minX, minY, maxX - minX, maxY - minY).transformMaxBounds(pose);
        ScreenRectangle scissor = g.peekScissorStack();
        if (scissor != null) bounds = bounds.intersection(scissor);
        if (bounds == null) return;
        g.submitGuiElementRenderState(new Stroke(pixels, pose, color, scissor, bounds));
    }

    private record Stroke(int[] pixels, Matrix3x2fc pose, int color, ScreenRectangle scissorArea, ScreenRectangle bounds) implements GuiElementRenderState {
        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public void buildVertices(VertexConsumer v) {
            // Four vertices per pixel cover the unit square at (x, y), placed by the stored pose.
            for (int n = 0; n < pixels.length; n += 2) {
                int x = pixels[n];
                int y = pixels[n + 1];
                v.addVertexWith2DPose(pose, x, y).setColor(color);
                v.addVertexWith2DPose(pose, x, y + 1).setColor(color);
                v.addVertexWith2DPose(pose, x + 1, y + 1).setColor(color);
                v.addVertexWith2DPose(pose, x + 1, y).setColor(color);
            }
        }
    }

    private HolographicStrokes() {
    }
}
