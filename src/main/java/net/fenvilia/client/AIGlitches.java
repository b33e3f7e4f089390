/*
 * Drives the EMP and electrical interference effects on the HUD. tick runs once per client tick:
 * it checks for either cause and counts age, the consecutive ticks of glitching in the current
 * level. burst turns age into short flicker windows through pulse. render streaks the assistant
 * panel during EMP bursts and reports whether that panel must stay hidden. renderSuit streaks the
 * exosuit panels during electrical bursts.
 */
package net.fenvilia.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.fenvilia.ai.AIHudLayout;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.exosuit.EmpDefenses;
import net.fenvilia.power.exosuit.SuitAI;
import net.fenvilia.power.exosuit.SuitTelemetry;

public final class AIGlitches {
    private static Object level;
    private static int age;
    private static boolean active;
    private static boolean emp;
    private static boolean electrical;

    // Two short bursts at the start of every 100-tick cycle
    public static boolean pulse(long ticks, int seed) {
        // floorMod keeps phase in 0..99 even for negative sums; ticks 107 with seed 0 gives phase
        // 7, a burst, while 105 gives 5, the gap.
        int phase = Math.floorMod(ticks + seed, 100);
        return phase < 3 || (phase >= 6 && phase < 9);
    }

    public static boolean active() { return active; }

    public static boolean burst() {
        // Electrical glitches scale age by 5, so phases step 0, 5, 10, ... and hit a window only
        // when age is a multiple of 20. That gives one flicker tick in 20 rather than six in 100.
        return active && pulse(electrical ? (long)age * 5L : age, 0);
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        emp = client.player != null && client.player.isAlive()
                && client.player.getData(AIImplant.VIEW).identity().isPresent()
                && client.player.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE)
                && (((Integer) PlayerAttachments.get(client.player, "fenvilia:cybernetics/toggle")).intValue() == 0
                || !SuitAI.chip(client.player).isEmpty());
        electrical = client.player != null && SuitTelemetry.electricalGlitch(client.player);
        boolean next = emp || electrical;
        // A level change restarts the count: the first tick in a new level stays inactive, and age
        // starts from 0 on the next.
        if (next && client.level == level) {
            age = active ? age + 1 : 0; active = true;
        } else {
            age = 0; active = false;
        }
        level = client.level;
    }

    public static boolean render(GuiGraphicsExtractor g) {
        // The result tells the caller to suppress the assistant HUD. During an EMP it is true
        // whenever no chip is fitted or defences block, even between bursts.
        if (!active || !emp) return false;
        Minecraft client = Minecraft.getInstance();
        boolean hide = SuitAI.chip(client.player).isEmpty() || EmpDefenses.blocked(client.player);
        if (!burst() || !AIHud.remoteVisible || !StaminaHudConfig.AI_VISIBLE.get()
                || client.options.hideGui || client.screen != null) return hide;
        float scale = StaminaHudConfig.AI_SCALE.get().floatValue();
        // Clamping keeps the scaled 230 by 94 panel on screen, with AI_Y measured up from the
        // bottom edge.
        int x = Math.clamp(StaminaHudConfig.AI_X.get(), 0, Math.max(0, g.guiWidth() - (int)(230 * scale)));
        int y = Math.clamp(g.guiHeight() - StaminaHudConfig.AI_Y.get() - (int)(94 * scale), 0,
                Math.max(0, g.guiHeight() - (int)(94 * scale)));
        int color = client.player.getData(AIImplant.VIEW).color();
        g.pose().pushMatrix(); g.pose().translate(x, y); g.pose().scale(scale, scale);
        for (int i = 0; i < 7; i++) {
            // Offsets 0..179 and widths 16..76 shift with age each tick, on rows 11 units apart
            // from y 5 to 71.
            int offset = Math.floorMod(age * 23 + i * 41, 180);
            int width = 16 + Math.floorMod(i * 31 + age * 7, 61);
            g.fill(offset, 5 + i * 11, offset + width, 6 + i * 11,
                    (i % 2 == 0 ? 0xB0000000 : 0x55000000) | color);
        }
        g.fill(0, 0, 230, 1, 0x66000000 | color);
        g.fill(0, 93, 230, 94, 0x44000000 | color);
        g.pose().popMatrix();
        return hide;
    }

    public static void renderSuit(GuiGraphicsExtractor g, int rgb) {
        if (!electrical || !burst()) return;
        Minecraft client = Minecraft.getInstance();
        for (String key : client.player.getData(SuitTelemetry.VIEW).ai().isEmpty() ? List.of("power") : List.of("power", "integrity")) {
            var panel = AIHudLayout.panel(client.player, key);
            if (!panel.visible()) continue;
            int w = key.equals("power") ? 116 : 112, h = key.equals("power") ? 64 : 104;
            int x = HolographicHud.x(g, panel, w), y = HolographicHud.y(g, panel, h);
            for (int i = 0; i < 4; i++) {
                // ox stays within 0..w-25, so the 20-wide streak never crosses the panel's right
                // edge.
                int ox = Math.floorMod(age * 17 + i * 23, w - 24), oy = Math.floorMod(age * 11 + i * 19, h - 2);
                g.fill(x + ox, y + oy, x + ox + 20, y + oy + 1,
                        HolographicHud.tint(rgb, i % 2 == 0 ? 150 : 70));
            }
        }
    }

    private AIGlitches() {}
}
