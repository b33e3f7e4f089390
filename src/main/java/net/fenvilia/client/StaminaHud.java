/*
 * Draws the local player's stamina bar at a configured position and scale, unless the player is
 * missing or spectating, the GUI is hidden, the bar is turned off, or the energybar attachment is
 * nonzero. A frame texture picked from the player's state goes underneath, then the fill texture
 * for the displayed percentage from 0 to 100.
 */
package net.fenvilia.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaFormula;

/** Draws the stamina bar frame and one of 101 pre-rendered fill textures chosen by the displayed percentage. */
public final class StaminaHud implements GuiLayer {
    /**
     * Every texture is a 520-by-280 sheet of which only the 445-by-130 region starting at (37, 65)
     * is drawn, at 1:1 before scaling.
     */
    private static final int WIDTH = 520, HEIGHT = 280, U = 37, V = 65, VISIBLE_WIDTH = 445, VISIBLE_HEIGHT = 130;
    private static Identifier texture(String name) { return Identifier.parse("fenvilia:textures/gui/stamina_bar/" + name + ".png"); }
    private static final Identifier BASE = texture("stamina_bar_base");
    private static final Identifier DRAINED = texture("stamina_bar_drained");
    private static final Identifier DEPOWERED = texture("stamina_bar_depowered");
    private static final Identifier[] FILL = new Identifier[101];
    static {
        // One fill texture per whole percentage from 0 to 100 inclusive, hence 101 entries.
        for (int i = 0; i <= 100; i++) FILL[i] = texture("stamina_" + i);
    }

    @Override
    public void render(GuiGraphicsExtractor gui, DeltaTracker tracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || player.isSpectator() || minecraft.options.hideGui || !StaminaHudConfig.VISIBLE.get()
            || (Integer) PlayerAttachments.get(player, "fenvilia:energybar") != 0) return;

        int stamina = (Integer) PlayerAttachments.get(player, "fenvilia:stamina");
        int maximum = (Integer) PlayerAttachments.get(player, "fenvilia:stamina/max");
        // The result indexes FILL directly, so it must lie between 0 and 100.
        int percent = StaminaFormula.displayPercentage(stamina, maximum);
        float scale = StaminaHudConfig.SCALE.get().floatValue();
        float x = StaminaHudConfig.X.get(), y = StaminaHudConfig.Y.get();
        // Empty stamina is checked first, so a drained bar takes priority over the depowered one.
        Identifier background = stamina <= 0 ? DRAINED : player.hasEffect(SerumEffects.GENETIC_DESTABILIZER) ? DEPOWERED : BASE;
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(scale, scale);
        gui.blit(RenderPipelines.GUI_TEXTURED, background, 0, 0, U, V, VISIBLE_WIDTH, VISIBLE_HEIGHT, WIDTH, HEIGHT);
        gui.blit(RenderPipelines.GUI_TEXTURED, FILL[percent], 0, 0, U, V, VISIBLE_WIDTH, VISIBLE_HEIGHT, WIDTH, HEIGHT);
        gui.pose().popMatrix();
    }
}
