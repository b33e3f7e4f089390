/*
 * GUI layer that draws the exosuit HUD in first person, gated by `visible()` and the player's
 * telemetry View attachment. `render` draws in a fixed order: the power panel with suit and
 * reactor bars and an optional ammo card, then the grenade target list, then the visor arcs and
 * reticle when an AI is present, and finally the energy and integrity panels when utility is set.
 * Each panel sits between `HolographicHud.begin` and `end`, placed and shown per name by
 * `AIHudLayout`. `color()` and `ammoVisible()` expose the same state to other code.
 */
package net.fenvilia.client;

import java.util.Locale;

import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.ai.AIHudLayout;
import net.fenvilia.power.exosuit.SuitTelemetry;

public final class ExosuitHud implements GuiLayer {
    /**
     * All conditions must hold: a live player, first-person camera, GUI not hidden, a screen that
     * allows the hologram, a closed suit AI and suit power.
     */
    public static boolean visible() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc.player != null && mc.player.isAlive() && mc.options.getCameraType().isFirstPerson()
                && !mc.options.hideGui
                && HolographicHud.allowsScreen()
                && net.fenvilia.power.exosuit.SuitAI.closed(mc.player)
                && net.fenvilia.power.exosuit.SuitEnergy.powered(mc.player);
    }
    public static int color() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Returns 0 when there is no player.
        return mc.player == null ? 0 : mc.player.getData(SuitTelemetry.VIEW).color();
    }
    public static boolean ammoVisible() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!visible()) return false;
        SuitTelemetry.View view = mc.player.getData(SuitTelemetry.VIEW);
        SuitTelemetry.Weapon weapon = mc.player.getData(SuitTelemetry.WEAPON);
        // Repeats `render`'s gates: suit capacity above 0, and either no AI or remote view shown
        // with the AI config on. The power panel must also be visible, with a weapon held that has
        // ammo capacity.
        return view.capacity() > 0 && (view.ai().isEmpty() || (AIHud.remoteVisible && StaminaHudConfig.AI_VISIBLE.get()))
                && AIHudLayout.panel(mc.player, "power").visible() && weapon.held() && weapon.capacity() > 0;
    }

    /**
     * Scales each 8-bit channel to 3/4 with integer division and drops any alpha. For example
     * 0xFF8040 gives 0xBF6030.
     */
    private static int darker(int rgb) {
        return ((rgb >> 16 & 255) * 3 / 4) << 16
                | ((rgb >> 8 & 255) * 3 / 4) << 8
                | (rgb & 255) * 3 / 4;
    }

    /**
     * Draws a bracket rail to the left, with diagonal ends and caps above and below, then 4-pixel
     * segments every 5 rows, lit from the bottom up to the fill level.
     */
    private static void energyBar(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int x, int y,
            int width, int height, int percent, int rgb, int opacity) {
        int rail = HolographicHud.tint(rgb, 85);
        HolographicHud.line(graphics, x - 2, y + 3, x - 2, y + height - 3, rail);
        HolographicHud.line(graphics, x - 2, y + 3, x + 1, y, rail);
        HolographicHud.line(graphics, x - 2, y + height - 3, x + 1, y + height, rail);
        graphics.fill(x + 1, y - 1, x + width + 1, y, rail);
        graphics.fill(x + 1, y + height, x + width + 1, y + height + 1, rail);

        // Percent is clamped to 0..100; height 100 at 37% gives 37 filled rows and a boundary 63
        // rows below y.
        int filled = Math.round(height * Math.clamp(percent, 0, 100) / 100F);
        int boundary = y + height - filled;
        for (int row = 0; row < height; row += 5) {
            // Capping at height keeps the last segment inside the bar.
            int bottom = Math.min(height, row + 4);
            graphics.fill(x, y + row, x + width, y + bottom, HolographicHud.tint(rgb, 23));
            int top = Math.max(y + row, boundary);
            // Only the part of a segment at or below the boundary is drawn lit.
            if (top < y + bottom) graphics.fill(x, top, x + width, y + bottom, HolographicHud.tint(rgb, opacity));
            // A rail tick every 20 rows, i.e. every fourth segment.
            if (row % 20 == 0) graphics.fill(x - 4, y + row, x - 2, y + row + 1, rail);
        }
        // The bright boundary line appears only for a partly filled bar.
        if (filled > 0 && filled < height) {
            graphics.fill(x - 1, boundary, x + width + 1, boundary + 1, HolographicHud.tint(rgb, 200));
        }
    }

    private static void renderTargets(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
            float partial, int rgb) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Only drawn while the grenades weapon mode is held.
        if (!net.fenvilia.power.exosuit.WeaponModes.held(mc.player, "grenades")) return;
        java.util.List<net.fenvilia.power.exosuit.PropulsionGrenades.Order> orders =
                net.fenvilia.power.exosuit.PropulsionGrenades.orders(mc.player);
        int lock = net.fenvilia.power.exosuit.PropulsionGrenades.lockTicks(mc.player);
        if (orders.isEmpty() && lock == 0) return;
        AIHudLayout.Panel anchor = AIHud.assistantPanel(graphics);
        if (!anchor.visible()) return;

        java.util.ArrayList<net.fenvilia.power.exosuit.PropulsionGrenades.Order> rows = new java.util.ArrayList<>();
        // Keeps the first order of each group that `same` treats as equal; the group size is shown
        // as the ×N count.
        for (var order : orders) if (rows.stream().noneMatch(order::same)) rows.add(order);
        HolographicHud.begin(graphics, "suit_targets", anchor, 180, 70, partial);
        if (AIHud.active()) graphics.pose().translate(186F, 0F);
        graphics.pose().scale(0.75F, 0.75F);

        int y = 6;
        int shown = 0;
        for (var order : rows) {
            // At most six rows are listed; the seventh iteration breaks.
            if (shown++ >= 6) break;
            long count = orders.stream().filter(order::same).count();
            net.minecraft.world.entity.Entity entity = mc.level.getEntity(order.id());
            // Block orders show the block position. Entity orders show the name only if the loaded
            // entity with that id has the matching UUID, otherwise "Target".
            String name = order.entity().equals(net.fenvilia.power.exosuit.PropulsionGrenades.Order.NONE)
                    ? "Block " + order.block().toShortString()
                    : entity != null && entity.getUUID().equals(order.entity())
                    ? entity.getName().getString() : "Target";
            HolographicHud.text(graphics, mc.font.plainSubstrByWidth(name, 150) + " \u00D7" + count,
                    8, y, HolographicHud.tint(rgb, 180));
            y += 11;
        }
        if (lock > 0) {
            // Ticks are rounded up to whole seconds: 20 gives 1s and 21 gives 2s.
            HolographicHud.text(graphics, "RELOAD " + ((lock + 19) / 20) + "s",
                    8, y, HolographicHud.tint(rgb, 150));
        }
        HolographicHud.end(graphics);
    }

    @Override public void render(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
            net.minecraft.client.DeltaTracker delta) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!visible()) return;
        SuitTelemetry.View view = mc.player.getData(SuitTelemetry.VIEW);
        // Since && binds tighter than ||, this returns on zero capacity, or when an AI is present
        // while remote view or the AI config is off.
        if (view.capacity() == 0 || !view.ai().isEmpty() && (!AIHud.remoteVisible || !StaminaHudConfig.AI_VISIBLE.get())) return;

        float partial = delta.getGameTimeDeltaPartialTick(false);
        int rgb = view.color();
        AIGlitches.renderSuit(graphics, rgb);

        AIHudLayout.Panel power = AIHudLayout.panel(mc.player, "power");
        if (power.visible()) {
            HolographicHud.begin(graphics, "suit_power", power, 116, 64, partial);
            int color = HolographicHud.tint(rgb, 160);
            HolographicHud.line(graphics, 56D, 13D, 96D, 13D, color);
            HolographicHud.text(graphics, "POWER", 58, 19, color);
            HolographicHud.text(graphics, view.percent() + "%", 62, 32, HolographicHud.tint(rgb, 190));
            HolographicHud.ticks(graphics, 57, 46, 10, rgb);
            // Height is at least 12 and otherwise the smaller of 60% of screen height and the
            // panel's y at row 64 plus 40. The bars grow upward so their bottom edge stays at y
            // 48.
            int barHeight = Math.max(12, Math.min(
                    Math.round(graphics.guiHeight() * 0.6F),
                    HolographicHud.y(graphics, power, 64) + 40
            ));
            energyBar(graphics, 100, 48 - barHeight, 5, barHeight, view.percent(), rgb, 175);
            // The second, narrower bar shows reactor charge in the darker color at lower opacity.
            energyBar(graphics, 110, 48 - barHeight, 3, barHeight, view.reactorPercent(), darker(rgb), 145);
            SuitTelemetry.Weapon weapon = mc.player.getData(SuitTelemetry.WEAPON);
            if (weapon.held() && weapon.capacity() > 0) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(0F, 66F);
                // The card is 45 tall when there is a reserve line, otherwise 32.
                HolographicHud.panel(graphics, 102, weapon.reserve() >= 0 ? 45 : 32, rgb);
                // Shrinks the name to fit 88 pixels and never enlarges it; the floor of 1 avoids
                // dividing by zero for an empty name.
                float scale = Math.min(1F, 88F / Math.max(1, mc.font.width(weapon.name())));
                graphics.pose().pushMatrix();
                graphics.pose().translate(7F, 6F);
                graphics.pose().scale(scale, scale);
                HolographicHud.text(graphics, weapon.name(), 0, 0, HolographicHud.tint(rgb, 170));
                graphics.pose().popMatrix();
                HolographicHud.text(graphics, "AMMO " + weapon.count() + " / " + weapon.capacity(), 7, 19, HolographicHud.tint(rgb, 190));
                if (weapon.reserve() >= 0) {
                    HolographicHud.text(graphics, "RES " + weapon.reserve() + " | TOT " + weapon.total(), 7, 32, HolographicHud.tint(rgb, 150));
                }
                graphics.pose().popMatrix();
            }
            HolographicHud.end(graphics);
        }
        renderTargets(graphics, partial, rgb);

        // Visor arcs, instruments and reticle appear only with an AI present.
        if (view.ai().isEmpty()) return;
        float boot = HolographicHud.phase("suit_visor", partial);
        // The arcs' opacity scales with the visor boot phase.
        int faint = HolographicHud.tint(rgb, (int) (46F * boot));
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Two mirrored arcs centered beyond each screen edge at 48% height: the left one spans
        // -52..52 degrees and the right one 128..232.
        HolographicHud.arc(graphics, -width * 0.12D, height * 0.48D, width * 0.29D, -52D, 52D, faint);
        HolographicHud.arc(graphics, width * 1.12D, height * 0.48D, width * 0.29D, 128D, 232D, faint);
        HolographicHud.instruments(graphics, rgb, partial);
        HolographicHud.reticle(graphics, rgb, partial);

        // Energy and integrity panels need utility as well as an AI.
        if (!view.utility()) return;
        AIHudLayout.Panel energy = AIHudLayout.panel(mc.player, "energy");
        if (energy.visible()) {
            HolographicHud.begin(graphics, "suit_energy", energy, 128, 68, partial);
            HolographicHud.panel(graphics, 128, 68, rgb);
            int panelText = HolographicHud.tint(rgb, 170);
            HolographicHud.text(graphics, "ENERGY", 9, 8, HolographicHud.tint(rgb, 175));
            HolographicHud.text(graphics, String.format(Locale.ROOT, "%,d RF", view.energy()), 9, 24, panelText);
            HolographicHud.ticks(graphics, 9, 40, 22, rgb);
            HolographicHud.text(graphics, "USE " + view.draw() + " RF/t", 9, 44, HolographicHud.tint(rgb, 110));
            HolographicHud.text(graphics, "CHARGE \u2264" + view.output() + " RF/t", 9, 55, HolographicHud.tint(rgb, 110));
            HolographicHud.end(graphics);
        }

        AIHudLayout.Panel armor = AIHudLayout.panel(mc.player, "integrity");
        if (armor.visible()) {
            HolographicHud.begin(graphics, "suit_integrity", armor, 112, 104, partial);
            HolographicHud.panel(graphics, 112, 104, rgb);
            HolographicHud.text(graphics, "ARMOR INTEGRITY", 8, 7, HolographicHud.tint(rgb, 170));
            graphics.pose().pushMatrix();
            graphics.pose().translate(1F, 19F);
            HolographicHud.silhouette(graphics, view.integrity(), rgb);
            graphics.pose().popMatrix();
            // The integrity list must hold at least four values, labelled H, C, L and B in index
            // order.
            String[] names = {"H", "C", "L", "B"};
            for (int n = 0; n < 4; n++) {
                int integrity = view.integrity().get(n);
                int color = HolographicHud.integrityColor(integrity, rgb);
                HolographicHud.text(graphics, names[n] + " " + integrity + "%", 62, 28 + n * 18, HolographicHud.tint(color, 180));
            }
            HolographicHud.end(graphics);
        }
    }
}
