/*
 * Maps the eight energy capacity module items to tiers 1 to 8 and to their energy limits, checks
 * whether a chest may take a module, and cuts the chest's stored energy down to the limit of the
 * module it holds.
 */
package net.fenvilia.power.exosuit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Validates and clamps the singular Exosuit energy-capacity module. */
public final class CapacityModules {
    private static final String[] ROMAN = {"i", "ii", "iii", "iv", "v", "vi", "vii", "viii"};
    private static final Map<String, Integer> TIERS = Map.of(
            "energy_capasity_module_i", 1, "energy_capasity_module_ii", 2, "energy_capasity_module_iii", 3,
            "energy_capasity_module_iv", 4, "energy_capasity_module_v", 5, "energy_capasity_module_vi", 6,
            "energy_capasity_module_vii", 7, "energy_capasity_module_viii", 8);
    private static final List<Identifier> IDS = Arrays.stream(ROMAN)
            .map(id -> Identifier.parse("fenvilia:energy_capasity_module_" + id)).toList();
    private static final int[] CAPACITIES = {2_600_000, 30_000_000, 45_000_000, 70_000_000, 120_000_000, 200_000_000,
            310_000_000, 500_000_000};

    public static Identifier id(int tier) {
        // Tiers run 1 to 8; tier 3 maps to ROMAN[2], giving "fenvilia:energy_capasity_module_iii".
        if (tier < 1 || tier > 8) throw new IllegalArgumentException("Invalid capacity tier");
        return Identifier.parse("fenvilia:energy_capasity_module_" + ROMAN[tier - 1]);
    }

    public static int capacity(int tier) {
        // Tier 0 and any other value outside 1 to 8 give a capacity of 0.
        return tier < 1 || tier > 8 ? 0 : CAPACITIES[tier - 1];
    }

    public static int level(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only fenvilia items count; the registry path is looked up in TIERS, and any other item
        // gives 0.
        return id.getNamespace().equals("fenvilia") ? TIERS.getOrDefault(id.getPath(), 0) : 0;
    }

    public static boolean matches(ItemStack stack) {
        return level(stack) > 0;
    }

    public static boolean supports(ItemStack chest, ItemStack module) {
        // A module is accepted only as a single item and only while the chest is operating as part
        // 1.
        return SuitParts.operating(chest, 1) && module.getCount() == 1 && matches(module);
    }

    public static int installed(ItemStack chest) {
        if (!SuitParts.operating(chest, 1)) return 0;
        return ModuleTiers.single(chest, IDS);
    }

    /**
     * Example: with tier 1 installed the limit is 2,600,000, so 5,000,000 stored becomes
     * 2,600,000; a chest not operating as part 1 has tier 0 and limit 0, so all stored energy is
     * dropped, and a negative value is raised to 0.
     */
    public static void clamp(ItemStack chest) {
        int maximum = capacity(installed(chest));
        int held = chest.getOrDefault(SuitEnergy.STORED.get(), 0);
        int revised = Math.clamp(held, 0, maximum);
        // The component is written only when the value actually changes.
        if (revised != held) chest.set(SuitEnergy.STORED.get(), revised);
    }

    private CapacityModules() {}
}
