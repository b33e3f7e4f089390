/*
 * Draws the local player's 28-by-28 solar absorption meter at a configured position and scale when
 * the player holds that power and the meter is enabled. The base is drawn in full, then the fill
 * texture over a bottom band whose height is the meter's share of its maximum.
 */
package net.fenvilia.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.power.SolarAbsorption;
import net.threetag.palladium.power.PowerUtil;

/** Dedicated two-layer meter: the base remains fixed while the fill is masked from the bottom. */
public final class SolarHud implements GuiLayer {
    private static final Identifier BASE = Identifier.parse("fenvilia:textures/gui/special_power/solar_absorption/meter_base.png");
    private static final Identifier FILL = Identifier.parse("fenvilia:textures/gui/special_power/solar_absorption/meter.png");

    @Override
    public void render(GuiGraphicsExtractor gui, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer user = mc.player;
        if (user == null || user.isSpectator() || mc.options.hideGui || !StaminaHudConfig.SOLAR_VISIBLE.get()
            || !PowerUtil.hasPower(user, Identifier.parse("fenvilia:special_power/solar_absorption"))) return;
        int x = StaminaHudConfig.SOLAR_X.get(), y = StaminaHudConfig.SOLAR_Y.get();
        // The maximum is floored at 1 so a zero max cannot divide by zero; meter 30 of 120 gives 7
        // pixels, and the clamp stops an overfull meter at 28.
        int height = Math.clamp(Math.round(28.0 * SolarAbsorption.value(user, "meter")
            / Math.max(1, SolarAbsorption.value(user, "max"))), 0, 28);
        float scale = StaminaHudConfig.SOLAR_SCALE.get().floatValue();
        gui.pose().pushMatrix();
        gui.pose().translate(x, y); gui.pose().scale(scale, scale);
        // The configured position is applied by the translation before scaling, so drawing
        // continues from the new origin.
        x = 0;
        y = 0;
        gui.blit(RenderPipelines.GUI_TEXTURED, BASE, x, y, 0, 0, 28, 28, 28, 28);
        // Source v and destination y both start 28 - height down, so the fill's own lower rows
        // show in place: height 7 draws rows 21 to 27.
        if (height > 0) gui.blit(RenderPipelines.GUI_TEXTURED, FILL, x, y + 28 - height, 0, 28 - height, 28, height, 28, 28);
        gui.pose().popMatrix();
    }
}
