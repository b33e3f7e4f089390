/*
 * Converts energy system module items to tiers 1 to 5 and to power output, and checks whether a
 * suit part can take a given module.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class EnergySystems {

    /**
     * Every tier outside 2 to 5, including 0 and negatives, falls back to the tier-i id.
     */
    public static Identifier id(int tier) {
        return Identifier.parse("fenvilia:energy_system_" + switch (tier) {
            case 2->"ii";
            case 3->"iii";
            case 4->"iv";
            case 5->"v";
            default->"i";
        });
    }

    public static int level(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only items in the fenvilia namespace count, so a same-named path from another namespace
        // yields 0.
        if (!id.getNamespace().equals("fenvilia")) return 0;
        return switch (id.getPath()) {
            case "energy_system_i"->1;
            case "energy_system_ii"->2;
            case "energy_system_iii"->3;
            case "energy_system_iv"->4;
            case "energy_system_v"->5;
            default->0;
        };
    }

    /**
     * For example, energy_system_iii has level 3 and outputs 1400, and any non-module stack
     * outputs 0.
     */
    public static int output(ItemStack stack) {
        return switch (level(stack)) {
            case 1->400;
            case 2->800;
            case 3->1400;
            case 4->1800;
            case 5->2200;
            default->0;
        };
    }

    public static boolean matches(ItemStack stack) {
        return level(stack) > 0;
    }

    /**
     * An operating part accepts modules up to tier 5. Otherwise the maximum is 0, so supports
     * rejects every module.
     */
    public static int maximumTier(ItemStack part) {
        return SuitParts.operating(part, 1) ? 5 : 0;
    }

    public static boolean supports(ItemStack part, ItemStack module) {
        int level = level(module);
        // Stacks of more than one module are rejected even when the tier fits.
        return module.getCount() == 1 && level > 0 && level <= maximumTier(part);
    }

    private EnergySystems() {
    }
}
