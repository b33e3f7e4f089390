/*
 * Builds the pixel geometry of the stat radar as lists of axis-aligned spans, so a caller can draw
 * it with plain rectangle fills. points maps six 0–100 stats onto the OUTER hexagon. outline and
 * line rasterise closed polygons, and fill scan-converts one. GRID and BORDER are built once at
 * class load from these same helpers.
 */
package net.fenvilia.client.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pure hexagon radar geometry for the power screen. */
public final class RadarGeometry {
    public static final List<String> AXES = List.of("power", "defense", "mobility", "special", "versatility", "range");

    public record Point(int x, int y) {}
    public record Span(int x, int y, int width, int height) {}

    /**
     * Vertices at full value, in AXES order clockwise from the top, around the centre (60, 63).
     */
    public static final List<Point> OUTER = List.of(
            new Point(60, 23), new Point(100, 43), new Point(100, 83),
            new Point(60, 103), new Point(20, 83), new Point(20, 43));
    /**
     * Must stay below OUTER and AXES, because grid() reads both during static initialisation.
     */
    public static final List<Span> GRID = grid();
    public static final List<Span> BORDER = outline(OUTER, 1);

    private RadarGeometry() {
    }

    /**
     * Pulls each vertex toward the centre by its clamped stat. A "power" of 50 puts the top vertex
     * at (60, 43); a missing or negative stat collapses that vertex onto (60, 63).
     */
    public static List<Point> points(Map<String, Integer> stats) {
        ArrayList<Point> points = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            double scale = Math.clamp(stats.getOrDefault(AXES.get(i), 0), 0, 100) / 100.0;
            Point p = OUTER.get(i);
            points.add(new Point((int) Math.round(60 + (p.x - 60) * scale), (int) Math.round(63 + (p.y - 63) * scale)));
        }
        return List.copyOf(points);
    }

    public static List<Span> outline(List<Point> points, int thickness) {
        ArrayList<Span> spans = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) line(spans, points.get(i), points.get((i + 1) % points.size()), thickness);
        return List.copyOf(spans);
    }

    /**
     * Takes as many steps as the longer axis delta so that consecutive squares touch; from (60,
     * 23) to (100, 43) that is 41 squares. Equal endpoints give a single square.
     */
    private static void line(List<Span> spans, Point a, Point b, int thickness) {
        int steps = Math.max(Math.abs(b.x - a.x), Math.abs(b.y - a.y));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            spans.add(new Span((int) Math.round(a.x + (b.x - a.x) * t),
                    (int) Math.round(a.y + (b.y - a.y) * t), thickness, thickness));
        }
    }

    /**
     * Scanline fill over rows min to max - 1. Each edge counts on the half-open range [low y, high
     * y), so a shared vertex is hit once and horizontal edges, which would divide by zero, are
     * skipped. The sorted crossings are paired into one-row spans. If all points share one y,
     * nothing is filled.
     */
    public static List<Span> fill(List<Point> points) {
        ArrayList<Span> spans = new ArrayList<>();
        int min = points.stream().mapToInt(Point::y).min().orElse(0);
        int max = points.stream().mapToInt(Point::y).max().orElse(0);
        for (int y = min; y < max; y++) {
            ArrayList<Integer> intersections = new ArrayList<>(6);
            for (int i = 0; i < points.size(); i++) {
                Point a = points.get(i), b = points.get((i + 1) % points.size());
                if (y < Math.min(a.y, b.y) || y >= Math.max(a.y, b.y)) continue;
                intersections.add((int) Math.round(a.x + (double) (b.x - a.x) * (y - a.y) / (b.y - a.y)));
            }
            intersections.sort(Integer::compareTo);
            for (int i = 0; i + 1 < intersections.size(); i += 2) {
                int left = intersections.get(i), right = intersections.get(i + 1);
                spans.add(new Span(left, y, right - left + 1, 1));
            }
        }
        return List.copyOf(spans);
    }

    /**
     * Rings at 25, 50, 75 and 100 percent, plus six spokes from the centre to the outer vertices.
     */
    private static List<Span> grid() {
        ArrayList<Span> spans = new ArrayList<>();
        for (int value : new int[] {25, 50, 75, 100}) {
            HashMap<String, Integer> values = new HashMap<>();
            AXES.forEach(axis -> values.put(axis, value));
            spans.addAll(outline(points(values), 1));
        }
        for (Point p : OUTER) line(spans, new Point(60, 63), p, 1);
        return List.copyOf(spans);
    }
}
