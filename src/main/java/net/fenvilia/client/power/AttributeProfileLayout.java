/*
 * Renders a Palladium UI layout that draws a fixed 530x328 attribute panel, scaled uniformly and
 * centred in whatever area the screen gives it. renderBackground first calls update, which reads a
 * fresh AttributeProfile snapshot at most once per entity tick, or whenever the entity or power
 * instance changes. The cached radar geometry is rebuilt only when the snapshot rows differ. It
 * then draws the header, four development bars, the radar (a precomputed static grid plus the
 * cached chart), one row per attribute and five flag tiles. The static tooltip handler repeats the
 * same centring and scaling to turn the mouse position into panel coordinates and picks the row
 * under it. The drawing code expects at least ten rows, four development values and five flags.
 */
package net.fenvilia.client.power;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.fenvilia.client.ScanHud;
import net.fenvilia.genetics.AttributeProfile;
import net.threetag.palladium.client.event.RegisterUiLayoutTypesEvent;
import net.threetag.palladium.client.gui.screen.power.PowerUiScreen;
import net.threetag.palladium.client.gui.ui.layout.UiLayout;
import net.threetag.palladium.client.gui.ui.layout.UiLayoutSerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;

public final class AttributeProfileLayout extends UiLayout
{
    /**
     * W and H give the unscaled design size, and every drawing coordinate below is in this space.
     */
    private static final int W = 530;
    private static final int H = 328;
    private static final int INK = 0xFFE0EDF3;
    private static final int MUTED = 0xFF8AA4B3;
    private static final int LINE = 0xFF27414F;
    private static final int ACCENT = 0xFF65D4D0;
    /**
     * Entries are matched to snapshot rows by index when the radar labels are drawn.
     */
    private static final String[] SHORT = {"VIT", "REC", "STR", "SPD", "RES", "TGH", "KBR", "JMP", "AGI", "FLT"};
    private static final UiLayoutSerializer<AttributeProfileLayout> TYPE = new UiLayoutSerializer<>()
    {
        @Override
        public MapCodec<AttributeProfileLayout> codec()
        {
            // A unit codec reads no fields, and each decode builds a new layout with empty caches.
            return MapCodec.unit(AttributeProfileLayout::new);
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<UiLayout, AttributeProfileLayout> b, HolderLookup.Provider p)
        {
            b.setDescription("Personal attribute profile, using native tier states and the shared genetic analyzer palette.");
        }
    };
    /**
     * Built once when the class loads, because the grid does not depend on any snapshot.
     */
    private static final List<Segment> GRID = grid();
    private Chart chart;
    private int chartBuilds;
    private AttributeProfile.Snapshot snapshot;
    /**
     * owner, power and tick together identify the last read, and they are compared by reference
     * and value in update.
     */
    private Object owner;
    private Object power;
    /**
     * Integer.MIN_VALUE serves as a start value that a real tickCount will not match.
     */
    private int tick = Integer.MIN_VALUE;

    /**
     * Counts chart rebuilds since construction, and it stays unchanged across ticks whose rows
     * compare equal.
     */
    public int chartBuilds()
    {
        return chartBuilds;
    }

    /**
     * The centre is (103, 159) with an outer radius of 66. Spokes start at -π/2, which is straight
     * up because screen y grows downward, and step by π/5 (36°). Each of the four rings is a
     * decagon of ten chords at ring/4 of the radius: ring 2, i = 0 starts at (103, 159 - 33) =
     * (103, 126). Ten spokes follow, giving fifty segments in all.
     */
    private static List<Segment> grid()
    {
        var lines = new ArrayList<Segment>();
        var cx = 103;
        var cy = 159;
        var r = 66;
        for (var ring = 1; ring <= 4; ring++)
            for (var i = 0; i < 10; i++)
            {
                var a = -Math.PI / 2 + i * Math.PI / 5;
                var b = a + Math.PI / 5;
                lines.add(segment(cx + (int) (Math.cos(a) * r * ring / 4), cy + (int) (Math.sin(a) * r * ring / 4),
                        cx + (int) (Math.cos(b) * r * ring / 4), cy + (int) (Math.sin(b) * r * ring / 4)));
            }
        for (var i = 0; i < 10; i++)
        {
            var a = -Math.PI / 2 + i * Math.PI / 5;
            lines.add(segment(cx, cy, cx + (int) (Math.cos(a) * r), cy + (int) (Math.sin(a) * r)));
        }
        return List.copyOf(lines);
    }

    /**
     * Uses the grid's angles with each radius scaled by the row's fraction and rounded rather than
     * truncated, so a fraction of 0.5 at i = 0 gives (103, 126). The (i + 1) % 10 edge joins point
     * 9 back to point 0 to close the outline.
     */
    private static Chart chart(AttributeProfile.Snapshot snapshot)
    {
        var points = new ArrayList<RadarGeometry.Point>();
        for (var i = 0; i < 10; i++)
        {
            var a = -Math.PI / 2 + i * Math.PI / 5;
            var value = snapshot.rows().get(i).fraction();
            points.add(new RadarGeometry.Point(103 + (int) Math.round(Math.cos(a) * 66 * value),
                    159 + (int) Math.round(Math.sin(a) * 66 * value)));
        }
        var edges = new ArrayList<Segment>();
        for (var i = 0; i < 10; i++)
        {
            var a = points.get(i);
            var b = points.get((i + 1) % 10);
            edges.add(segment(a.x(), a.y(), b.x(), b.y()));
        }
        return new Chart(List.copyOf(points), RadarGeometry.fill(points), List.copyOf(edges));
    }

    public static void register(RegisterUiLayoutTypesEvent event)
    {
        event.register(Identifier.parse("fenvilia:power/attribute_profile"), TYPE);
    }

    @Override public UiLayoutSerializer<?> getSerializer() { return TYPE; }
    @Override public int getWidth() { return W; }
    @Override public int getHeight() { return H; }
    /**
     * Leaves a 20-unit margin and clamps to [100, W]: 400 becomes 380, 700 becomes 530 and 50
     * becomes 100.
     */
    @Override public int resolveWidth(int a) { return Math.min(W, Math.max(100, a - 20)); }
    @Override public int resolveHeight(int a) { return Math.min(H, Math.max(100, a - 72)); }

    /**
     * With no living entity or power instance, it returns early and keeps the previous snapshot
     * and chart. The snapshot itself is replaced on every new tick, so development values and
     * flags refresh even when the rows, and therefore the chart, stay the same.
     */
    private void update(DataContext context)
    {
        var e = context.getLivingEntity();
        var p = context.getPowerInstance();
        if (e == null || p == null)
            return;
        if (this.owner != e || this.power != p || this.tick != e.tickCount)
        {
            this.owner = e;
            this.power = p;
            this.tick = e.tickCount;
            var next = AttributeProfile.read(e, p);
            if (snapshot == null || !snapshot.rows().equals(next.rows()))
            {
                chart = chart(next);
                chartBuilds++;
            }
            snapshot = next;
        }
    }

    private static void text(GuiGraphicsExtractor g, String value, int x, int y, int color)
    {
        g.text(Minecraft.getInstance().font, value, x, y, color);
    }

    /**
     * Right-aligns the text so that it ends at x.
     */
    private static void right(GuiGraphicsExtractor g, String value, int x, int y, int color)
    {
        text(g, value, x - Minecraft.getInstance().font.width(value), y, color);
    }

    private static void line(GuiGraphicsExtractor g, int x, int y, int xx, int yy, int color)
    {
        var n = Math.max(Math.abs(xx - x), Math.abs(yy - y));
        for (var i = 0; i <= n; i++)
        {
            var t = n == 0 ? 0 : (double) i / (double) n;
            var px = (int) Math.round(x + (xx - x) * t);
            var py = (int) Math.round(y + (yy - y) * t);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    public static int tierColor(String tier)
    {
        // OR-ing 0xFF000000 forces full alpha on whatever visibleColor returns. An unknown tier
        // falls back to the same RGB as MUTED.
        return 0xFF000000 | ScanHud.visibleColor(switch (tier) {
            case "S" -> 0x8C23AE;
            case "A" -> 0x93120F;
            case "B" -> 0x07208D;
            case "C" -> 0xCC8A18;
            case "D" -> 0x28B63C;
            case "E" -> 0xF3F16E;
            case "F" -> 0x1E1E1E;
            default -> 0x8AA4B3;
        });
    }

    private static int color(AttributeProfile.Row row) {
        return 0xFF000000 | ScanHud.visibleColor(row.stat().color());
    }

    @Override
    public void renderBackground(GuiGraphicsExtractor g, DataContext context, int x, int y, int width, int height)
    {
        // Update runs before drawing so that this frame uses the current snapshot.
        update(context);
        g.fill(x, y, x + width, y + height, 0xFF0A141D);
        // The smaller axis ratio keeps the aspect ratio: for a 400x250 area the scale is
        // min(0.755, 0.762) = 0.755, so the scaled height is 247.5 and the vertical offset is (250
        // - 247.5) / 2 = 1.25. The push here is paired with the pop at the end of the method.
        var scale = Math.min((float) width / (float) W, (float) height / (float) H);
        g.pose().pushMatrix();
        g.pose().translate(x + (width - W * scale) / 2f, y + (height - H * scale) / 2f);
        g.pose().scale(scale, scale);
        // Draws a background dot every 16 units inside the panel margins.
        for (var xx = 14; xx < W - 10; xx += 16)
            for (var yy = 14; yy < H - 8; yy += 16)
                g.fill(xx, yy, xx + 1, yy + 1, 0xFF152630);
        g.fill(0, 0, W, 2, ACCENT);
        g.fill(0, H - 1, W, H, LINE);
        text(g, "SUPERHUMAN ATTRIBUTE PROFILE", 14, 12, INK);
        right(g, "GENETIC ANALYSIS", 516, 12, ACCENT);
        // Until the first snapshot is read, only the frame, header and footer are drawn.
        if (snapshot != null)
        {
            var domains = new String[]{"OFFENSE", "DEFENSE", "SPEED", "AGILITY"};
            for (var i = 0; i < 4; i++)
            {
                // The four columns are 128 units apart with 118-unit bars. The percentage text is
                // not clamped while the bar is, so a value of 1.25 shows "125%" with a full bar.
                var dx = 14 + i * 128;
                var v = snapshot.development().get(i);
                text(g, domains[i], dx, 33, MUTED);
                right(g, Math.round(v * 100f) + "%", dx + 118, 33, INK);
                g.fill(dx, 45, dx + 118, 48, LINE);
                g.fill(dx, 45, dx + Math.round(118f * Math.clamp(v, 0f, 1f)), 48, ACCENT);
            }
            radar(g, snapshot, chart);
            text(g, "ATTRIBUTE", 208, 60, MUTED);
            right(g, "POTENTIAL   TIER", 515, 60, MUTED);
            for (var i = 0; i < snapshot.rows().size(); i++)
            {
                var row = snapshot.rows().get(i);
                // Rows use a 19-unit pitch starting at 77, and each row's shaded band starts 2
                // units above that. The tooltip's 75 origin and 19 divisor mirror this layout.
                var yy = 77 + i * 19;
                var c = color(row);
                g.fill(203, yy - 2, 516, yy + 16, 0xC011222E);
                text(g, row.stat().label(), 209, yy, INK);
                // Only the regeneration row shows raw / maximum, while every other row shows raw
                // followed by a percent sign.
                var value = row.stat().key().equals("regeneration") ? row.raw() + " / " + row.stat().maximum() : row.raw() + "%";
                right(g, value, 475, yy, c);
                g.fill(488, yy - 1, 515, yy + 12, 0xFF1C3442);
                text(g, row.tier(), 498, yy, tierColor(row.tier()));
                g.fill(209, yy + 12, 479, yy + 15, LINE);
                g.fill(209, yy + 12, 209 + (int) Math.round(270 * row.fraction()), yy + 15, c);
                // Nine ticks 27 units apart split the 270-unit bar into tenths.
                for (var m = 1; m < 10; m++)
                    g.fill(209 + m * 27, yy + 12, 210 + m * 27, yy + 15, 0x88445762);
            }
            var flags = new String[]{"FIRE RESISTANCE", "COLD RESISTANCE", "OXYGEN INDEP.", "ENHANCED VISION", "SATURATION"};
            for (var i = 0; i < 5; i++)
            {
                // Tiles are 102 units apart and 96 wide, and fit squeezes each label into 86
                // units.
                var dx = 14 + i * 102;
                var enabled = snapshot.flags().get(i);
                g.fill(dx, 278, dx + 96, 308, enabled ? 0xFF183834 : 0xFF13212B);
                g.fill(dx, 278, dx + 96, 279, enabled ? ACCENT : LINE);
                fit(g, flags[i], dx + 5, 284, 86, MUTED);
                text(g, enabled ? "EXPRESSED" : "ABSENT", dx + 5, 297, enabled ? ACCENT : MUTED);
            }
        }
        text(g, "GENETIC ATTRIBUTES", 14, 315, MUTED);
        right(g, "TIER SCALE: F \u2192 S", 516, 315, MUTED);
        g.pose().popMatrix();
    }

    private static void fit(GuiGraphicsExtractor g, String s, int x, int y, int width, int color)
    {
        // The label can shrink but never grow, since the scale is capped at 1, and Math.max(1,
        // ...) avoids dividing by zero for an empty string. A 120-unit label in 86 units gets a
        // scale of about 0.717.
        var scale = Math.min(1f, (float) width / Math.max(1, Minecraft.getInstance().font.width(s)));
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        text(g, s, 0, 0, color);
        g.pose().popMatrix();
    }

    private static Segment segment(int x, int y, int xx, int yy)
    {
        // Stores the start point, the length and the atan2 angle, so (0,0) to (3,4) becomes length
        // 5 at atan2(4, 3).
        return new Segment(x, y, (float) Math.hypot(xx - x, yy - y), (float) Math.atan2(yy - y, xx - x));
    }

    private static void draw(GuiGraphicsExtractor g, Segment line, int color)
    {
        g.pose().pushMatrix();
        g.pose().translate(line.x, line.y);
        g.pose().rotate(line.angle);
        // After rotation, the segment is a one-unit-high rectangle whose length is rounded up to
        // at least 1.
        g.fill(0, 0, Math.max(1, (int) Math.ceil(line.length)), 1, color);
        g.pose().popMatrix();
    }

    /**
     * Later layers draw over earlier ones: grid, translucent fill, outline, then vertex dots and
     * labels. Labels sit at radius 81, outside the 66 outer ring, and are centred horizontally on
     * their spoke.
     */
    private static void radar(GuiGraphicsExtractor g, AttributeProfile.Snapshot data, Chart chart)
    {
        for (var line : GRID)
            draw(g, line, LINE);
        for (var span : chart.fill)
            g.fill(span.x(), span.y(), span.x() + span.width(), span.y() + span.height(), 0x4865D4D0);
        for (var line : chart.outline)
            draw(g, line, ACCENT);
        for (var i = 0; i < 10; i++)
        {
            var p = chart.points.get(i);
            g.fill(p.x() - 1, p.y() - 1, p.x() + 2, p.y() + 2, color(data.rows().get(i)));
            var a = -Math.PI / 2 + i * Math.PI / 5;
            var lx = 103 + (int) (Math.cos(a) * 81);
            var ly = 159 + (int) (Math.sin(a) * 81);
            var label = SHORT[i];
            text(g, label, lx - Minecraft.getInstance().font.width(label) / 2, ly - 4, color(data.rows().get(i)));
        }
        text(g, "GENETIC EXPRESSION", 36, 254, MUTED);
    }

    /**
     * Recomputes the area the screen gives the layout, then inverts the translate and scale from
     * renderBackground to get the mouse position in panel units.
     */
    public static void tooltip(ScreenEvent.Render.Background event)
    {
        if (!(event.getScreen() instanceof PowerUiScreen screen) ||
                !(screen.getLayout() instanceof AttributeProfileLayout layout) || layout.snapshot == null)
            return;
        var width = layout.resolveWidth(screen.width);
        var height = layout.resolveHeight(screen.height);
        var x = layout.getX(screen.width, width);
        var y = layout.getY(screen.height, height);
        var scale = Math.min((float) width / (float) W, (float) height / (float) H);
        var mx = (event.getMouseX() - x - (width - W * scale) / 2f) / scale;
        var my = (event.getMouseY() - y - (height - H * scale) / 2f) / scale;
        // The band runs from 75 to 267, but 75 + 10 × 19 = 265, so a panel y of 266 gives index
        // 10, which the next check rejects.
        if (mx < 203 || mx > 516 || my < 75 || my >= 267)
            return;
        var index = (int) ((my - 75) / 19);
        if (index >= 10)
            return;
        var row = layout.snapshot.rows().get(index);
        // Unlike the row text, the tooltip shows raw / maximum for every stat.
        event.getGuiGraphics().setTooltipForNextFrame(Component.literal(row.stat().label() + ": " +
                row.raw() + " / " + row.stat().maximum() + " | Tier " + row.tier()), event.getMouseX(), event.getMouseY());
    }

    /**
     * The angle is in radians, measured from the start point (x, y).
     */
    private record Segment(float x, float y, float length, float angle) {}

    /**
     * Cached geometry for one set of rows, reused until the rows change.
     */
    private record Chart(List<RadarGeometry.Point> points, List<RadarGeometry.Span> fill, List<Segment> outline) {}
}
