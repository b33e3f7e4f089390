/*
 * Draws the suit HUD: panels, reticle, compass, coordinates and a damage silhouette, each
 * animating in from a shared deployment tick. tick stamps that tick when SuitAI.closed turns true
 * and clears it when the level or player changes or the suit opens. phase turns the ticks since
 * the stamp, less a per-panel delay, into 0-to-1 progress. begin uses that progress to push a pose
 * that slides and stretches a panel from screen centre to its layout spot, and each begin needs a
 * matching end.
 */
package net.fenvilia.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.fenvilia.ai.AIHudLayout;
import net.fenvilia.power.exosuit.SuitAI;

public final class HolographicHud {
    /**
     * Level and player seen by the last tick or phase call, compared by identity; a different
     * object restarts the animation.
     */
    private static Object phaseLevel;
    private static Object phasePlayer;
    private static boolean wasClosed;

    /**
     * Chat is let through so the HUD stays up while typing.
     */
    public static boolean allowsScreen() {
        return Minecraft.getInstance().screen == null || Minecraft.getInstance().screen instanceof ChatScreen;
    }

    /**
     * Player tickCount when deployment began, or -1; phase replaces -1 with the current tick the
     * next time it runs.
     */
    private static int deploymentTick = -1;

    /**
     * Meant to run every client tick. The clearing check runs before the stamp, so if the level or
     * player changes on the same tick the suit closes, the fresh stamp wins.
     */
    public static void tick(ClientTickEvent.Post ignored) {
        Minecraft mc = Minecraft.getInstance();
        boolean closed = mc.player != null && SuitAI.closed(mc.player);
        if (phaseLevel != mc.level || phasePlayer != mc.player || wasClosed && !closed) {
            deploymentTick = -1;
        }
        if (!wasClosed && closed) {
            deploymentTick = mc.player.tickCount;
        }
        phaseLevel = mc.level;
        phasePlayer = mc.player;
        wasClosed = closed;
    }

    /**
     * Alpha bits already in rgb are dropped. Example: tint(0x123456, 300) gives 0xFF123456, while
     * a negative alpha gives zero alpha, which the stroke methods then skip.
     */
    public static int tint(int rgb, int alpha) {
        return Math.clamp(alpha, 0, 255) << 24 | rgb & 0xFFFFFF;
    }

    // Staggered start, in ticks, of each panel's deployment animation.
    private static int delay(String key) {
        return switch (key) {
            case "suit_visor" -> 4;
            case "compass" -> 4;
            case "coordinates" -> 7;
            case "suit_energy" -> 10;
            case "suit_integrity" -> 13;
            case "personal_sensors" -> 16;
            case "personal_assistant" -> 19;
            default -> 0;
        };
    }

    /**
     * Needs a non-null player. A missing stamp, a changed level or player, or a tickCount below
     * the stamp restarts the stamp at now. Example: 10 ticks after the stamp with partial 0.5,
     * coordinates (delay 7) gives (10 + 0.5 - 7) / 24 ≈ 0.146 and is fully open after 31 ticks.
     */
    public static float phase(String key, float partial) {
        Minecraft mc = Minecraft.getInstance();
        int now = mc.player.tickCount;
        if (deploymentTick < 0 || phaseLevel != mc.level || phasePlayer != mc.player || now < deploymentTick) {
            deploymentTick = now;
            phaseLevel = mc.level;
            phasePlayer = mc.player;
        }
        return Math.clamp((now - deploymentTick + partial - delay(key)) / 24.0F, 0.0F, 1.0F);
    }

    public static void text(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        g.text(Minecraft.getInstance().font, Component.literal(text), x, y, color);
    }

    public static void line(GuiGraphicsExtractor g, double x, double y, double X, double Y, int color) {
        HolographicStrokes.line(g, x, y, X, Y, color);
    }

    public static void arc(GuiGraphicsExtractor g, double x, double y, double radius, double start, double end, int color) {
        HolographicStrokes.arc(g, x, y, radius, start, end, color);
    }

    /**
     * panel.x is read as a share of 1000 of the free width inside 6-pixel margins, then clamped
     * onto the screen; a panel wider than the screen pins to x 6. Example: gui width 480, width
     * 180, x 500 gives 288 * 0.5 + 6 = 150. y does the same with 8-pixel margins.
     */
    public static int x(GuiGraphicsExtractor g, AIHudLayout.Panel panel, int width) {
        return Math.clamp(Math.round((g.guiWidth() - width - 12) * panel.x() / 1000.0F) + 6, 6,
                Math.max(6, g.guiWidth() - width - 6));
    }

    public static int y(GuiGraphicsExtractor g, AIHudLayout.Panel panel, int height) {
        return Math.clamp(Math.round((g.guiHeight() - height - 16) * panel.y() / 1000.0F) + 8, 8,
                Math.max(8, g.guiHeight() - height - 8));
    }

    /**
     * Callers then draw from (0,0) to (width,height). The centre follows a smoothstep of t, the
     * width is fully open at t ≈ 0.56, and the height opens between t 0.08 and 0.9. Example t 0.5:
     * travel 0.5, openX 0.9, openY ≈ 0.51.
     */
    public static float begin(GuiGraphicsExtractor g, String key, AIHudLayout.Panel panel, int width, int height, float partial) {
        float t = phase(key, partial);
        float travel = t * t * (3.0F - 2.0F * t);
        float openX = Math.min(1.0F, t * 1.8F);
        float openY = Math.clamp((t - 0.08F) / 0.82F, 0.0F, 1.0F);
        float cx = g.guiWidth() * 0.5F + (x(g, panel, width) + width * 0.5F - g.guiWidth() * 0.5F) * travel;
        float cy = g.guiHeight() * 0.5F + (y(g, panel, height) + height * 0.5F - g.guiHeight() * 0.5F) * travel;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(openX, openY);
        g.pose().translate(-width * 0.5F, -height * 0.5F);
        return t;
    }

    public static void end(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    /**
     * Draws in begin's local space: a fill inset 3 pixels at top and bottom, a cut-corner outline
     * in strokes of alpha 130 and 43, and four bars at top right, each 2 pixels taller than the
     * last.
     */
    public static void panel(GuiGraphicsExtractor g, int w, int h, int rgb) {
        g.fill(0, 3, w, h - 3, AIHud.panelColor(rgb, 24));
        int c = tint(rgb, 130);
        int f = tint(rgb, 43);
        line(g, 9, 0, w - 16, 0, c);
        line(g, w - 16, 0, w - 1, 9, c);
        line(g, w - 1, 9, w - 1, h - 10, f);
        line(g, w - 1, h - 10, w - 10, h - 1, c);
        line(g, w - 10, h - 1, 14, h - 1, f);
        line(g, 0, 8, 0, h - 10, c);
        line(g, 0, 8, 8, 0, c);
        line(g, 0, h - 10, 10, h - 1, c);
        for (int i = 0; i < 4; i++) {
            g.fill(w - 10 + i * 2, 12, w - 9 + i * 2, 15 + i * 2, tint(rgb, 65));
        }
        line(g, 5, 3, 22, 3, f);
    }

    /**
     * Squares are 2 pixels wide on a 4-pixel pitch; every fourth one, starting with the first, is
     * brighter.
     */
    public static void ticks(GuiGraphicsExtractor g, int x, int y, int count, int rgb) {
        for (int i = 0; i < count; i++) {
            g.fill(x + i * 4, y, x + i * 4 + 2, y + 2, tint(rgb, i % 4 == 0 ? 150 : 65));
        }
    }

    public static boolean aiActive() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.options.getCameraType().isFirstPerson() && AIHud.passiveVisible();
    }

    /**
     * Every alpha scales with phase, so the reticle fades in. It skips begin, so it neither slides
     * nor stretches. The ring of twenty 10-degree segments spans -150 to 145 degrees.
     */
    public static void reticle(GuiGraphicsExtractor g, int rgb, float partial) {
        if (GunAimView.hidesCrosshair()) return;
        Minecraft mc = Minecraft.getInstance();
        if (!AIHudLayout.panel(mc.player, "reticle").visible()) return;
        float t = phase("reticle", partial);
        double cx = g.guiWidth() / 2.0;
        double cy = g.guiHeight() / 2.0;
        double scale = 12.0 / 23.0;
        arc(g, cx, cy, 12.0, -155.0, 145.0, tint(rgb, (int) (18.0F * t)));
        for (int n = 0; n < 20; n++) {
            int angle = -150 + n * 15;
            arc(g, cx, cy, 20.0 * scale, angle, angle + 10, tint(rgb, (int) (75.0F * t)));
        }
        arc(g, cx, cy, 15.0 * scale, 40.0, 315.0, tint(rgb, (int) (41.0F * t)));
        arc(g, cx, cy, 11.0 * scale, -130.0, 50.0, tint(rgb, (int) (25.0F * t)));
        g.fill((int) cx, (int) cy, (int) cx + 1, (int) cy + 1, tint(rgb, (int) (155.0F * t)));
    }

    public static void instruments(GuiGraphicsExtractor g, int rgb, float partial) {
        Minecraft mc = Minecraft.getInstance();
        AIHudLayout.Panel compass = AIHudLayout.panel(mc.player, "compass");
        if (compass.visible()) {
            begin(g, "compass", compass, 180, 25, partial);
            // Java's % keeps the sign, so negative values are wrapped. Yaw -200 gives -20 and then
            // 340; yaw -90 gives 90, labelled E.
            double heading = (mc.player.getYRot() + 180.0F) % 360.0F;
            if (heading < 0) heading += 360.0;
            int c = tint(rgb, 155);
            line(g, 4, 18, 176, 18, tint(rgb, 70));
            // Visits every 5-degree mark within 90 degrees of the heading, placed at 0.88 pixels
            // per degree around x 90. The start may be negative: heading 10 starts at -80, which
            // floorMod draws as 280.
            for (int angle = (int) Math.floor((heading - 90.0) / 5.0) * 5; angle <= heading + 90.0; angle += 5) {
                int deg = Math.floorMod(angle, 360);
                double px = 90.0 + (angle - heading) * 0.88;
                int high = deg % 30 == 0 ? 8 : deg % 10 == 0 ? 5 : 3;
                line(g, px, 18, px, 18 - high, c);
                if (deg % 30 == 0) {
                    String label = switch (deg) {
                        case 0 -> "N";
                        case 90 -> "E";
                        case 180 -> "S";
                        case 270 -> "W";
                        default -> String.valueOf(deg);
                    };
                    text(g, label, (int) px - mc.font.width(label) / 2, 0, tint(rgb, 170));
                }
            }
            line(g, 86, 21, 90, 17, c);
            line(g, 90, 17, 94, 21, c);
            end(g);
        }
        AIHudLayout.Panel coords = AIHudLayout.panel(mc.player, "coordinates");
        if (coords.visible()) {
            begin(g, "coordinates", coords, 190, 14, partial);
            String value = String.format(Locale.ROOT, "X %d  Y %d  Z %d", mc.player.getBlockX(), mc.player.getBlockY(), mc.player.getBlockZ());
            text(g, value, (190 - mc.font.width(value)) / 2, 3, tint(rgb, 145));
            end(g);
        }
    }

    /**
     * The bands are checked in order, so 60 still gives 0xFFDF36 while 61 and above give normal.
     */
    public static int integrityColor(int percent, int normal) {
        return percent < 7 ? 0x9E1828 : percent < 15 ? 0xFF3434 : percent < 30 ? 0xFF8A28 : percent <= 60 ? 0xFFDF36 : normal;
    }

    /**
     * values needs at least four percentages: index 0 tints the head, 1 the torso and arms, 2 the
     * legs and 3 the boots.
     */
    public static void silhouette(GuiGraphicsExtractor g, List<Integer> values, int rgb) {
        int[] colors = new int[4];
        for (int n = 0; n < 4; n++) colors[n] = tint(integrityColor(values.get(n), rgb), 170);
        int cx = 32;
        arc(g, cx, 13.0, 6.0, -160.0, 160.0, colors[0]);
        line(g, 27, 18, 37, 18, colors[0]);
        int chest = colors[1];
        line(g, 26, 21, 20, 25, chest);
        line(g, 20, 25, 24, 43, chest);
        line(g, 24, 43, 40, 43, chest);
        line(g, 40, 43, 44, 25, chest);
        line(g, 44, 25, 38, 21, chest);
        line(g, 26, 21, 38, 21, chest);
        line(g, 17, 25, 13, 46, chest);
        line(g, 13, 46, 18, 47, chest);
        line(g, 18, 47, 22, 28, chest);
        line(g, 47, 25, 51, 46, chest);
        line(g, 51, 46, 46, 47, chest);
        line(g, 46, 47, 42, 28, chest);
        arc(g, 32, 31, 3, 0, 360, chest);
        for (int side : new int[]{-1, 1}) {
            int x = side < 0 ? 24 : 34;
            int legs = colors[2];
            line(g, x, 46, x - 1, 63, legs);
            line(g, x - 1, 63, x + 6, 63, legs);
            line(g, x + 6, 63, x + 5, 46, legs);
            line(g, x, 46, x + 5, 46, legs);
            g.fill(x + 1, 49, x + 4, 50, legs);
            int boot = colors[3];
            line(g, x - 1, 66, x - 2, 73, boot);
            line(g, x - 2, 73, x + 7, 73, boot);
            line(g, x + 7, 73, x + 6, 66, boot);
        }
        for (int n = 0; n < 4; n++) {
            int y = new int[]{10, 30, 55, 69}[n];
            // One pip per started 20 points of damage, three pips per row. Value 55 gives (45 +
            // 19) / 20 = 3 pips, 100 gives none, and 0 gives five over two rows.
            int damage = 100 - values.get(n);
            for (int k = 0; k < (damage + 19) / 20; k++) g.fill(27 + (k % 3) * 3, y + (k / 3) * 2, 29 + (k % 3) * 3, y + 1 + (k / 3) * 2, colors[n]);
        }
    }

    private HolographicHud() {
    }
}
