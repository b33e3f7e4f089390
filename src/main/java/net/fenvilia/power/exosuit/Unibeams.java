/*
 * Maps the three Unibeam module items to tiers 1 to 3 and reports the tier installed in a chest
 * part that passes the rig check for index 1.
 */
package net.fenvilia.power.exosuit;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Chest-mounted Unibeam modules and their tiers. */
public final class Unibeams {
    private static final List<Identifier> IDS = List.of(
            Identifier.parse("fenvilia:unibeam_i"),
            Identifier.parse("fenvilia:unibeam_ii"),
            Identifier.parse("fenvilia:unibeam_iii"));
    /**
     * Tier t maps to list index t-1. Any tier outside 1 to 3 throws.
     */
    public static Identifier id(int tier) {
        if (tier < 1 || tier > 3) throw new IllegalArgumentException("Unibeam tier");
        return IDS.get(tier - 1);
    }
    /**
     * Returns the item's position in IDS plus one, so unibeam_ii gives 2. Any other item gives
     * -1+1 = 0, and an empty stack also gives 0.
     */
    public static int level(ItemStack s) {
        return s.isEmpty() ? 0 : IDS.indexOf(BuiltInRegistries.ITEM.getKey(s.getItem())) + 1;
    }
    public static boolean matches(ItemStack s) { return level(s) > 0; }
    public static boolean supports(ItemStack chest, ItemStack module) {
        return SuitModels.validRigPart(chest, 1) && matches(module);
    }
    /**
     * Returns 0 when the chest fails the rig check; otherwise ModuleTiers.single decides from IDS.
     */
    public static int tier(ItemStack chest) {
        if (!SuitModels.validRigPart(chest, 1)) return 0;
        return ModuleTiers.single(chest, IDS);
    }
    private Unibeams() {}
}
