/*
 * Draws the electrical energy bar and a row of level marks as a GUI layer, shown only while
 * holdingAbility finds a held-key electrical ability. render reads stored energy and capacity from
 * ElectricalEnergy and sizes and places the bar from StaminaHudConfig. It gets the filled width
 * from ElectricalHudGeometry.fillWidth. When energy transfer is enabled, the marks show transfer
 * intensity out of 5; otherwise they show bolt output out of ElectricalBolts.maxOutput. The marks
 * appear only while transfer, bolt, stream or discharge is enabled.
 */
package net.fenvilia.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.electrokinesis.ElectricalBolts;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;

/** The electrical energy meter and its ability indicators. */
public final class ElectricalHud implements GuiLayer {
    /** Whether the player has an enabled, bar-visible electrical ability bound to a held key. */
    public static boolean holdingAbility(LivingEntity player) {
        PowerInstance power = PowerUtil.getPowerHandler(player)
                .getPowerInstance(ElectricalEnergy.POWER);
        // Without the electrical power, no ability counts.
        if (power == null) return false;
        for (var a : power.getAbilities().values()) {
            // A single ability must meet all four conditions, and the first one that does returns
            // true.
            if (a.isEnabled() && !a.getAbility().getProperties().isHiddenInBar()
                    && a.getAbility().getStateManager().getEnablingHandler()
                    instanceof KeyBindEnablingHandler key
                    && key.getBehaviour() == KeyBindEnablingHandler.Behaviour.HELD) return true;
        }
        return false;
    }

    @Override
    public void render(GuiGraphicsExtractor g, DeltaTracker time) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || p.isSpectator() || mc.options.hideGui
                || !StaminaHudConfig.ELECTRICAL_VISIBLE.get() || !holdingAbility(p))
            return;

        long energy = ElectricalEnergy.stored(p), cap = ElectricalEnergy.capacity(p);
        int width = 170;
        // Energy above capacity switches the fill to a separate color.
        int color = energy > cap ? -18852 : -13139969;
        // The configured scale is capped so that the 170-unit bar plus 8 pixels fits the screen;
        // for example, a GUI width of 428 caps it near 2.47. The 0.01 floor keeps the scale
        // positive on tiny screens.
        float scale = Math.min(StaminaHudConfig.ELECTRICAL_SCALE.get().floatValue(),
                Math.max(.01f, (g.guiWidth() - 8f) / width));
        // These are the largest positions that keep the scaled bar, 11 units tall including marks,
        // 4 pixels from the right and bottom edges, never below 0.
        int maxX = Math.max(0, (int) Math.floor(g.guiWidth() - width * scale - 4f));
        int maxY = Math.max(0, (int) Math.floor(g.guiHeight() - 11f * scale - 4f));
        int x = StaminaHudConfig.ELECTRICAL_X.get(), y = StaminaHudConfig.ELECTRICAL_Y.get();
        // An out-of-range position falls back to 25 and 32 rather than clamping, but never beyond
        // the maximum. For example, a maxX of 20 with a configured 30 gives 20.
        if (x < 0 || x > maxX) x = Math.min(25, maxX);
        if (y < 0 || y > maxY) y = Math.min(32, maxY);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // The full-width background is drawn first, with the fill over it.
        g.fill(0, 0, width, 5, -14667203);
        g.fill(0, 0, ElectricalHudGeometry.fillWidth(energy, cap, width), 5, color);

        PowerInstance power = PowerUtil.getPowerHandler(p)
                .getPowerInstance(ElectricalEnergy.POWER);
        AbilityInstance<?> transfer = power == null ? null : AbilityLookup.get(power, "energy_transfer");
        AbilityInstance<?> bolt = power == null ? null : AbilityLookup.get(power, "lightning_bolt");
        boolean transferring = transfer != null && transfer.isEnabled();
        // With transfer enabled, the selected count comes from the intensity attachment instead of
        // the bolt output.
        int marks = transferring ? 5 : ElectricalBolts.maxOutput(p);
        int selected = transferring ? p.getData(ElectricalEnergy.INTENSITY) : ElectricalBolts.output(p);
        AbilityInstance<?> stream = power == null ? null : AbilityLookup.get(power, "lightning_stream");
        AbilityInstance<?> discharge = power == null ? null : AbilityLookup.get(power, "electrical_discharge");
        if (transferring || bolt != null && bolt.isEnabled() || stream != null && stream.isEnabled()
                || discharge != null && discharge.isEnabled()) {
            // Each mark is 7 units wide on a 10-unit pitch, and marks with an index below the
            // selected count are lit. For example, 3 of 5 lights the first three.
            for (int n = 0; n < marks; n++) g.fill(n * 10, 8, n * 10 + 7, 11,
                    n < selected ? -8331265 : -14667203);
        }
        g.pose().popMatrix();
    }
}
