/*
 * Identifies the genetic destabilizer implant item and reads its depowerment level, either from an
 * item stack or from an entity attachment, and renders that level as a Roman numeral.
 */
package net.fenvilia.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;

public final class DestabilizerImplant {
    public static final String LEVEL = "fenvilia:implants/destabilizer_level";

    private DestabilizerImplant() {
    }

    public static boolean matches(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("fenvilia:genetic_destabilizer_implant");
    }

    public static int level(ItemStack stack) {
        // A stack without the depowerment level component counts as level 3.
        return stack.getOrDefault(FenviliaAbilities.DEPOWERMENT_LEVEL.get(), 3);
    }

    public static int level(LivingEntity entity) {
        return PlayerAttachments.get(entity, LEVEL);
    }

    public static String numeral(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            // Any level other than 1 or 2, including 0 or values above 3, is shown as III.
            default -> "III";
        };
    }
}
