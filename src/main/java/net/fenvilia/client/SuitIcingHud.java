/*
 * Covers the whole screen with the vanilla powder-snow outline texture, its opacity scaled by the
 * player's suit icing amount relative to the maximum. It draws nothing for spectators, with the
 * GUI hidden or at zero icing.
 */
package net.fenvilia.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.power.exosuit.SuitIcing;

/** Fills the full view with the vanilla powder-snow vignette. */
public final class SuitIcingHud implements GuiLayer {
    private static final Identifier POWDER_SNOW = Identifier.parse("minecraft:textures/misc/powder_snow_outline.png");
    @Override public void render(GuiGraphicsExtractor g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.isSpectator() || mc.options.hideGui) return;
        SuitIcing.State state = SuitIcing.state(mc.player);
        if (state.amount() == 0) return;
        // The ratio is capped at 1 before scaling to 0–255; for example, 30 of 60 gives 0.5 and an
        // alpha of 127.
        int alpha = (int) (Math.min(1, state.amount() / (float) state.maximum()) * 255);
        int color = (alpha << 24) | 0xffffff;
        int width = mc.getWindow().getGuiScaledWidth(), height = mc.getWindow().getGuiScaledHeight();
        // The full texture is stretched to the GUI-scaled window size and tinted only through the
        // alpha byte of the color.
        g.blit(RenderPipelines.GUI_TEXTURED, POWDER_SNOW, 0, 0, 0.0F, 0.0F, width, height, width, height, color);
    }
}
