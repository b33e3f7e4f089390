package net.fenvilia.client.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RadarGeometryTest {
    @Test
    void statsMoveTheirVertexOutFromTheCentreClampedToTheRing() {
        // Vertex index follows the stat: power 0, defense 1, mobility 2, range 5. The centre is
        // (60, 63) and OUTER's top vertex is 40 above it, so power 50 moves 20 up, to (60, 43).
        List<RadarGeometry.Point> points = RadarGeometry.points(Map.of("power", 50, "mobility", 250, "range", -5));
        assertEquals(new RadarGeometry.Point(60, 43), points.get(0));
        assertEquals(new RadarGeometry.Point(60, 63), points.get(1)); // missing defense
        assertEquals(RadarGeometry.OUTER.get(2), points.get(2));      // 250 clamps to 100
        assertEquals(new RadarGeometry.Point(60, 63), points.get(5)); // negative clamps to 0
    }

    @Test
    void fillCoversTheHexagonRowByRowInsideItsOutline() {
        // OUTER's top vertex is at row 23 and its bottom vertex at row 103.
        List<RadarGeometry.Span> fill = RadarGeometry.fill(RadarGeometry.OUTER);
        // One span per row from the top vertex down to the row above the bottom vertex.
        assertEquals(103 - 23, fill.size());
        for (RadarGeometry.Span span : fill) {
            assertEquals(1, span.height());
            assertTrue(span.x() >= 20 && span.x() + span.width() - 1 <= 100, span.toString());
            // The hexagon is symmetric about x = 60.
            assertEquals(120, span.x() + span.x() + span.width() - 1, span.toString());
        }
        // The straight sides span the full width.
        assertEquals(new RadarGeometry.Span(20, 60, 81, 1), fill.get(60 - 23));
        // An outline closes back on its first point and leaves no gaps.
        List<RadarGeometry.Span> square = RadarGeometry.outline(List.of(new RadarGeometry.Point(0, 0),
                new RadarGeometry.Point(3, 0), new RadarGeometry.Point(3, 3), new RadarGeometry.Point(0, 3)), 1);
        // Four edges of 4 pixels give 16 spans. Each corner is drawn twice, leaving the 12 border
        // pixels of a 4 by 4 square.
        assertEquals(16, square.size());
        assertEquals(12, square.stream().distinct().count());
    }
}
