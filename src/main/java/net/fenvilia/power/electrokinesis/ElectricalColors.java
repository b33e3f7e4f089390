/*
 * Turns the wielder's chosen power color into RGB for shocks and derives a lighter core shade from
 * it. Non-advanced wielders, missing definitions and unparseable entries all fall back to the same
 * default blue. shock applies the electrokinesis shock style and, when it takes effect, stores the
 * owner's color on the target.
 */
package net.fenvilia.power.electrokinesis;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.genetics.PowerColors;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.ShockService;
import net.fenvilia.weapon.ShockStyle;

/** Converts the wielder's genetic color choice to the RGB used for shocks and the bolt core. */
public final class ElectricalColors {
    public static int color(LivingEntity entity) {
        if (!ElectricalFlightType.advanced(entity)) return 0x29BBFF;
        int gene = (int) PlayerAttachments.get(entity, "fenvilia:electrokinesis/color");
        // A gene value of 0 means no electrokinesis-specific choice, so the main genetics color is
        // used instead.
        if (gene == 0) gene = (int) PlayerAttachments.get(entity, "fenvilia:genetics/main_color");
        Optional<RegistryEntries.PowerColor> color = PowerColors.definition(gene);
        if (color.isEmpty()) return 0x29BBFF;
        // Removes the '#' and parses the rest as hex, so "#29BBFF" becomes 0x29BBFF.
        try { return Integer.parseInt(color.get().color().replace("#", ""), 16); }
        catch (NumberFormatException ignored) { return 0x29BBFF; }
    }

    public static int core(int rgb) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        // Mixes each channel 65% of itself with 35% white (89.25 = 0.35 × 255), so channels never
        // exceed 255. For 0x29BBFF the result is 0x73D2FF.
        return (int) (r * 0.65 + 89.25) << 16 | (int) (g * 0.65 + 89.25) << 8
                | (int) (b * 0.65 + 89.25);
    }

    /** Applies the electrokinesis shock style and records the owner's color on the target. */
    public static void shock(LivingEntity target, LivingEntity owner, int ticks) {
        Identifier id = Identifier.parse("fenvilia:shock/electrokinesis");
        ShockStyle style = new ShockStyle(Optional.of(id), id);
        if (ShockService.apply(target, owner, ticks, style)) {
            // The color is recorded only if the shock was applied.
            target.setData(ElectricalEnergy.SHOCK_COLOR, color(owner));
        }
    }

    private ElectricalColors() {}
}
