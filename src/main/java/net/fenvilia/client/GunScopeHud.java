/*
 * Draws a scope mask while the scoped rifle is aimed: black around a centered circular opening,
 * with a thin rim and crosshair lines. Every colour's alpha is scaled by
 * GunAimView.scopeOpacity(), so the overlay fades in as aiming passes its threshold. It draws
 * nothing when opacity is zero, there is no player or the GUI is hidden.
 */
package net.fenvilia.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Circular scope overlay shown while aiming the scoped rifle.
 */
public final class GunScopeHud implements GuiLayer {
    @Override
    public void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        float opacity = GunAimView.scopeOpacity();
        Minecraft mc = Minecraft.getInstance();
        if (opacity <= 0 || mc.player == null || mc.options.hideGui) {
            return;
        }
        int w = g.guiWidth();
        int h = g.guiHeight();
        double cx = w / 2.0;
        double cy = h / 2.0;
        // Radius is 44% of the shorter side; a 480×270 GUI gives r = 118.8.
        double r = Math.min(w, h) * .44;
        // Opacity is shifted into the alpha byte with zero RGB; opacity 0.5 gives alpha 128.
        int black = Math.round(255 * opacity) << 24;
        int rim = (Math.round(230 * opacity) << 24) | 0x25272a;

        // One span per row on each side of the circular aperture.
        for (int y = 0; y < h; y++) {
            // Measured from the row's center, so rows are symmetric about cy.
            double dy = y + .5 - cy;
            // Half the chord width of the circle at this row; rows at or beyond the radius get 0
            // and are filled entirely.
            double half = Math.abs(dy) < r ? Math.sqrt(r * r - dy * dy) : 0;
            if (half == 0) {
                g.fill(0, y, w, y + 1, black);
                continue;
            }
            // Rounding outward keeps the black spans from cutting into the chord.
            int left = (int) Math.floor(cx - half);
            int right = (int) Math.ceil(cx + half);
            g.fill(0, y, left, y + 1, black);
            g.fill(right, y, w, y + 1, black);
            // Two-pixel rim along the aperture edge.
            if (half > 0) {
                // The min and max clamps stop each 2-pixel rim from crossing the chord when it is
                // narrower than 4 pixels.
                g.fill(left, y, Math.min(left + 2, right), y + 1, rim);
                g.fill(Math.max(left, right - 2), y, right, y + 1, rim);
            }
        }

        int mx = w / 2;
        int my = h / 2;
        // Crosshair arms run from 2 pixels off center to r − 6; r = 118.8 gives 112.
        int len = (int) r - 6;
        int ink = (Math.round(225 * opacity) << 24) | 0x101113;
        g.fill(mx - len, my, mx - 2, my + 1, ink);
        g.fill(mx + 2, my, mx + len, my + 1, ink);
        g.fill(mx, my - len, mx + 1, my - 2, ink);
        g.fill(mx, my + 2, mx + 1, my + len, ink);
        // Three 3-pixel tick marks on each arm at r/5, 2r/5 and 3r/5; r = 118.8 puts them at 23,
        // 47 and 71.
        for (int i = 1; i <= 3; i++) {
            int d = (int) (r * i / 5.0);
            g.fill(mx - d, my - 1, mx - d + 1, my + 2, ink);
            g.fill(mx + d, my - 1, mx + d + 1, my + 2, ink);
            g.fill(mx - 1, my - d, mx + 2, my - d + 1, ink);
            g.fill(mx - 1, my + d, mx + 2, my + d + 1, ink);
        }
    }
}
