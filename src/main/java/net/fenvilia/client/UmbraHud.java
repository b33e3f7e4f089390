/*
 * Draws the umbrakinesis dark texture over the GUI while the gui_dark ability is enabled, using
 * position, scale and visibility settings from StaminaHudConfig. The 64x64 texture is stretched by
 * the configured factor times the scaled window size divided by 64. A factor of 1 therefore covers
 * the whole scaled screen; for example, a width of 480 gives sx 7.5. The translate comes before
 * the scale, so the X and Y offsets are in GUI units.
 */
package net.fenvilia.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

public final class UmbraHud implements GuiLayer {
    private static final AbilityReference ABILITY = AbilityReference
            .parse("fenvilia:special_power/umbrakinesis#gui_dark");
    private static final Identifier TEXTURE = Identifier
            .parse("fenvilia:textures/gui/special_power/umbrakinesis/dark.png");

    @Override
    public void render(GuiGraphicsExtractor gui, DeltaTracker tracker) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.isSpectator() || mc.options.hideGui
                || !StaminaHudConfig.UMBRA_VISIBLE.get()) return;
        AbilityInstance<?> ability = ABILITY.getInstance(mc.player);
        if (ability == null || !ability.isEnabled()) return;
        float sx = StaminaHudConfig.UMBRA_SCALE.get().floatValue()
                * mc.getWindow().getGuiScaledWidth() / 64F;
        float sy = StaminaHudConfig.UMBRA_SCALE.get().floatValue()
                * mc.getWindow().getGuiScaledHeight() / 64F;
        gui.pose().pushMatrix();
        gui.pose().translate(StaminaHudConfig.UMBRA_X.get(), StaminaHudConfig.UMBRA_Y.get());
        gui.pose().scale(sx, sy);
        gui.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, 0, 0, 0, 0, 64, 64, 64, 64);
        gui.pose().popMatrix();
    }
}
