/*
 * Keeps one scan report on the client and draws it as a framed panel to the right of screen
 * centre. receive stores a report and resets the timers. tick runs each client tick: it drops the
 * report when its lifetime, target, range, gaze, ability or line of sight fails, and it eases a
 * small sway offset from head turns. render sizes the panel with layout and draws the title, name
 * and labelled rows. All state is static and shared by these calls, so nothing shows until receive
 * runs, and clear hides the panel again.
 */
package net.fenvilia.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.power.scan.ScanReport;
import net.threetag.palladium.power.ability.AbilityReference;

/** Client HUD layer for scan reports. */
public final class ScanHud implements GuiLayer {
    /**
     * The report being shown; null means the panel is hidden, and tick and render then do nothing.
     */
    private static ScanReport report;
    /**
     * Ticks left before expiry; counted down only when the report's lifetime is positive, so a
     * lifetime of zero or less never expires by time.
     */
    private static int remaining;
    /**
     * Consecutive ticks spent looking away from the target; reset to zero whenever the gaze test
     * passes.
     */
    private static int lookingAway;
    /**
     * Ticks since receive, used to run the costlier checks on every fifth tick.
     */
    private static int age;
    /**
     * x and y are the sway offset in GUI pixels and the old values are last tick's for
     * interpolation; lastYaw and lastPitch are the head angles the next tick measures its turn
     * from.
     */
    private static float x, y, oldX, oldY, lastYaw, lastPitch;
    private static AbilityReference source;
    /**
     * Level the report arrived in; any level change clears the report.
     */
    private static ClientLevel level;

    public static void receive(ScanReport next) {
        var mc = Minecraft.getInstance();
        report = next;
        remaining = next.lifetime();
        level = mc.level;
        lookingAway = age = 0;
        // An empty source string means no ability gate, so tick skips the unlock check.
        source = next.source().isEmpty() ? null : AbilityReference.parse(next.source());
        oldX = oldY = x = y = 0;
        if (mc.player != null) {
            // Seeding the angles here stops the first tick from treating the whole current head
            // rotation as a turn.
            lastYaw = mc.player.getYRot();
            lastPitch = mc.player.getXRot();
        }
    }

    public static ScanReport report() {
        return report;
    }

    public static void clear() {
        report = null;
        source = null;
        level = null;
        remaining = 0;
    }

    public static void tick(ClientTickEvent.Post event) {
        if (report == null) return;
        var mc = Minecraft.getInstance();
        // Short-circuit keeps remaining from counting down for non-positive lifetimes; with
        // lifetime 40 the report clears on the 40th tick.
        if (mc.player == null || mc.level != level || !mc.player.isAlive() || report.lifetime() > 0 && --remaining <= 0) {
            clear();
            return;
        }
        // The id must still resolve to a live LivingEntity with the report's UUID, so an id reused
        // by another entity also clears.
        if (!(level.getEntity(report.entity()) instanceof LivingEntity entity) || !entity.isAlive() || !entity.getUUID().equals(report.uuid())) {
            clear();
            return;
        }

        var eye = mc.player.getEyePosition();
        var look = mc.player.getLookAngle();
        var end = eye.add(look.scale(report.range()));
        // Ray from the eye along the look direction out to report range, tested against the box
        // grown by 0.3 on each side; empty if it misses.
        var hit = entity.getBoundingBox().inflate(0.3D).clip(eye, end);
        var aabb = entity.getBoundingBox();
        // Nearest point of the target box to the eye, found by clamping each axis; it equals the
        // eye when the eye is inside the box.
        var closest = new Vec3(
                Math.clamp(eye.x, aabb.minX, aabb.maxX),
                Math.clamp(eye.y, aabb.minY, aabb.maxY),
                Math.clamp(eye.z, aabb.minZ, aabb.maxZ));
        // Squared distances avoid a square root; with range 16 the report clears once that nearest
        // point is more than 16 blocks away.
        if (closest.distanceToSqr(eye) > report.range() * report.range()) {
            clear();
            return;
        }

        // Retained if the ray hits, or if the look direction is within retentionAngle of the box
        // centre; a retentionAngle of 30 needs a dot product of about 0.866 or more.
        boolean areaRetained = hit.isPresent() || look.dot(aabb.getCenter().subtract(eye).normalize())
                >= Math.cos(Math.toRadians(report.retentionAngle()));
        if (areaRetained) lookingAway = 0;
        else if (++lookingAway > report.lookAwayGrace()) {
            clear();
            return;
        }

        if (++age % 5 == 0) {
            if (source != null) {
                var ability = source.getInstance(mc.player);
                if (ability == null || !ability.isUnlocked()) {
                    clear();
                    return;
                }
            }
            // Sight is tested to where the ray met the target, or to the target's eyes if it
            // missed; the 0.01 squared-distance margin keeps a block hit at the endpoint from
            // counting as cover.
            var endpoint = hit.orElse(entity.getEyePosition());
            var block = level.clip(new ClipContext(eye, endpoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (block.getLocation().distanceToSqr(eye) + 0.01D < endpoint.distanceToSqr(eye)) {
                clear();
                return;
            }
        }

        oldX = x;
        oldY = y;
        float yaw = mc.player.getYRot();
        float pitch = mc.player.getXRot();
        // The offset moves 22% per tick toward a target opposite to the head turn; a 10 degree yaw
        // turn gives -12, clamped to -5, so x goes from 0 to -1.1. wrapDegrees keeps a turn across
        // the 180 degree seam small.
        x = Mth.lerp(0.22F, x, Math.clamp(Mth.wrapDegrees(yaw - lastYaw) * -1.2F, -5F, 5F));
        y = Mth.lerp(0.22F, y, Math.clamp((pitch - lastPitch) * -0.8F, -4F, 4F));
        lastYaw = yaw;
        lastPitch = pitch;
    }

    public record Layout(int columns, int rows, int width, int height, float scale, int x, int y) {
    }

    /**
     * Two columns only when requested and they fit at user scale; rows round up, height is 54 plus
     * 18 per row, and scale shrinks to fit. A 400 by 240 screen with column width 120, two
     * requested columns and five rows gives available 172, which is below 240, so one column, 120
     * by 144, scale 1, placed at 218, 48.
     */
    public static Layout layout(int screenWidth, int screenHeight, ScanReport r, double userScale) {
        int available = Math.max(80, screenWidth / 2 - 28);
        int columns = r.columns() == 2 && available >= r.columnWidth() * 2 * userScale ? 2 : 1;
        int rows = (r.rows().size() + columns - 1) / columns;
        int width = r.columnWidth() * columns;
        int height = 54 + rows * 18;
        float scale = (float) Math.min(userScale, Math.min((double) available / width, Math.max(30D, screenHeight - 24D) / height));
        return new Layout(columns, rows, width, height, scale, screenWidth / 2 + 18,
                Math.max(8, Math.round((screenHeight - height * scale) / 2F)));
    }

    @Override
    public void render(GuiGraphicsExtractor g, DeltaTracker tracker) {
        var mc = Minecraft.getInstance();
        var r = report;
        // Reads report once into r so the whole frame draws one report; drawing is skipped with
        // the GUI hidden, any screen open, or scan display off in config.
        if (r == null || mc.player == null || mc.options.hideGui || mc.screen != null || !StaminaHudConfig.SCAN_VISIBLE.get())
            return;
        int guiWidth = g.guiWidth();
        int guiHeight = g.guiHeight();
        var box = layout(guiWidth, guiHeight, r, StaminaHudConfig.SCAN_SCALE.get());
        float partial = tracker.getGameTimeDeltaPartialTick(false);
        int w = box.width(), h = box.height();
        int rgb = visibleColor(r.color());
        int accent = 0xff000000 | rgb;
        int dim = 0x50000000 | rgb;
        // Glass is the colour at quarter brightness; masking the low two bits of each channel
        // before the shift keeps bits from spilling into the channel below.
        int glass = 0x28000000 | (rgb & 0xFCFCFC) >> 2;

        var pose = g.pose();
        pose.pushMatrix();
        // Origin is the layout position plus the config offsets plus the sway offset interpolated
        // by partial tick; scaling after that lets all drawing below use unscaled panel
        // coordinates.
        pose.translate(box.x() + StaminaHudConfig.SCAN_X.get() + Mth.lerp(partial, oldX, x),
                box.y() + StaminaHudConfig.SCAN_Y.get() + Mth.lerp(partial, oldY, y));
        pose.scale(box.scale(), box.scale());

        // Three fills make the background, with a 3 pixel notch cut at each corner.
        g.fill(3, 0, w - 3, 3, glass);
        g.fill(0, 3, w, h - 3, glass);
        g.fill(3, h - 3, w - 3, h, glass);
        int frame = 0x28000000 | rgb;
        g.fill(3, 0, w - 3, 1, frame);
        g.fill(3, h - 1, w - 3, h, frame);
        g.fill(0, 3, 1, h - 3, frame);
        g.fill(w - 1, 3, w, h - 3, frame);
        // Side 0 draws the left brackets and side 1 the right ones: a soft 12 by 4 glow under a 2
        // pixel accent bar, plus a 13 pixel vertical tick.
        for (int side = 0; side < 2; side++) {
            int corner = side == 0 ? 0 : w - 12;
            int edge = side == 0 ? 0 : w - 2;
            g.fill(corner, 2, corner + 12, 6, 0x18000000 | rgb);
            g.fill(corner, h - 6, corner + 12, h - 2, 0x18000000 | rgb);
            g.fill(corner, 3, corner + 12, 5, accent);
            g.fill(corner, h - 5, corner + 12, h - 3, accent);
            g.fill(edge, 3, edge + 2, 16, accent);
            g.fill(edge, h - 16, edge + 2, h - 3, accent);
        }
        // A faint scan line sweeps down from y 42 over 120 ticks, then restarts.
        int scanY = 42 + Math.floorMod(mc.player.tickCount, 120) * (h - 48) / 120;
        g.fill(4, scanY, w - 4, scanY + 1, 0x10000000 | rgb);

        g.fill(8, 10, 11, 13, accent);
        textFit(g, r.title(), 16, 8, w - 48, accent);
        g.fill(w - 25, 9, w - 22, 13, dim);
        g.fill(w - 19, 9, w - 16, 13, accent);
        g.fill(w - 13, 9, w - 10, 13, accent);
        textFit(g, r.name(), 10, 23, w - 20, 0xFFF0F3F6);
        g.fill(9, 37, w - 9, 38, dim);

        // Rows fill each column top to bottom first because col is i divided by the row count;
        // five rows in two columns put rows 0 to 2 on the left and 3 and 4 on the right.
        for (int i = 0; i < r.rows().size(); i++) {
            var row = r.rows().get(i);
            int col = i / box.rows();
            int line = i % box.rows();
            int x = col * r.columnWidth() + 10;
            int y = 44 + line * 18;
            int right = (col + 1) * r.columnWidth() - 10;
            // The value keeps its measured width up to half a column, and the label shrinks to fit
            // what is left minus an 8 pixel gap.
            int valueWidth = Math.min(mc.font.width(row.value()), r.columnWidth() / 2);
            textFit(g, row.label(), x, y, right - x - valueWidth - 8, 0xFFD9E7ED);
            textFit(g, row.value(), right - valueWidth, y, valueWidth, accent);
            g.fill(x, y + 13, right, y + 14, 0x183E5666);
            // The track line is always drawn, but its filled part appears only for a finite,
            // non-negative fraction, clamped to 1.
            if (row.fraction() >= 0F && Float.isFinite(row.fraction()))
                g.fill(x, y + 13, x + Math.round((right - x) * Math.clamp(row.fraction(), 0F, 1F)), y + 14, dim);
        }
        if (box.columns() > 1) g.fill(r.columnWidth(), 42, r.columnWidth() + 1, h - 8, dim);
        pose.popMatrix();
    }

    /**
     * Returns 24 bit RGB and lifts dark colours so they show on the panel: below luminance 90,
     * each channel becomes 55% of itself plus 115. For example, 0x000080 has luminance 9 and
     * becomes red 115, green 115, blue 185.
     */
    public static int visibleColor(int rgb) {
        int red = rgb >> 16 & 255;
        int green = rgb >> 8 & 255;
        int blue = rgb & 255;
        int luminance = (int) (0.2126D * red + 0.7152D * green + 0.0722D * blue);
        if (luminance >= 90) return rgb & 0xFFFFFF;
        return Math.round(red * 0.55F + 115F) << 16 | Math.round(green * 0.55F + 115F) << 8
                | Math.round(blue * 0.55F + 115F);
    }

    private static void textFit(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        // Shrinks text evenly to fit the width but never enlarges it; the max(1) guards avoid
        // division by zero for empty text and keep a non-positive width from giving a zero or
        // negative scale.
        float scale = Math.min(1F, (float) Math.max(1, width) / Math.max(1, Minecraft.getInstance().font.width(text)));
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        g.text(Minecraft.getInstance().font, text, 0, 0, color);
        pose.popMatrix();
    }
}
