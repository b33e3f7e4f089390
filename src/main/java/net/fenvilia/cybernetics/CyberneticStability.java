/*
 * Turns the integer stability points stored in an attachment into percentages of an entity's
 * capacity. Capacity is 150, or 100 for entities tagged superhuman, times the capacity attribute,
 * and never below 1. `staminaLimit` separately scales a stamina maximum by the effective stability
 * percentage from the player data registry.
 */
package net.fenvilia.cybernetics;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.PowerAttributes;
import net.fenvilia.registry.RegistryPlayerData;

/** Scales cybernetic costs so the normal install capacity ends at 100% stability. */
public final class CyberneticStability {
    private CyberneticStability() {
    }

    /** Current capacity including the cybernetic capacity attribute. */
    public static int capacity(IAttachmentHolder subject) {
        double multiplier = 1;
        boolean superhuman = false;
        if (subject instanceof LivingEntity living) {
            superhuman = living.entityTags().contains("fenvilia.superhuman");
            AttributeInstance attribute = living.getAttribute(PowerAttributes.CYBERNETIC_CAPACITY);
            if (attribute != null) multiplier = attribute.getValue();
        }
        // Example: a multiplier of 1.2 without the tag gives 180, and a superhuman with 1.0 gives
        // 100. The floor of 1 keeps the divisions below from dividing by zero.
        return Math.max(1, (int)Math.round((superhuman ? 100 : 150) * multiplier));
    }

    public static int usedPercent(IAttachmentHolder subject) {
        // Example: 45 points of 150 capacity is 30%. Results above 100 are capped.
        return Math.min(100, (int)Math.round((Integer) PlayerAttachments.get(subject, "fenvilia:cybernetics/stability") * 100.0 / capacity(subject)));
    }

    /** Unused capacity in percent, without rounding. */
    public static double remainingValue(IAttachmentHolder subject) {
        // Same ratio without rounding: 45 of 150 leaves 70.0. It never goes below 0.
        return Math.max(0.0, 100.0 - (Integer) PlayerAttachments.get(subject, "fenvilia:cybernetics/stability") * 100.0 / capacity(subject));
    }

    public static int remaining(IAttachmentHolder subject) {
        return Math.max(0, 100 - usedPercent(subject));
    }

    public static int loadPercent(LivingEntity entity, int points) {
        // Rounds to a long and clamps it into 0 to 100 as an int.
        return Math.clamp(Math.round(points * 100.0 / capacity(entity)), 0, 100);
    }

    /** Reduces the stamina maximum by the effective cybernetic stability percentage. */
    public static int staminaLimit(LivingEntity entity, int maximum) {
        // The long product avoids int overflow, and a negative maximum counts as 0. Example: a
        // maximum of 200 at 30% effective stability gives 140.
        return (int)((long)Math.max(0, maximum) * (100 - RegistryPlayerData.effectiveCyberneticStability(entity)) / 100);
    }
}
