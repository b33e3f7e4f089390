/*
 * Turns one genome trait of a targeted entity into a nucleotide item. extract first checks
 * research for server players, then finds the target with GeneticAnalyzer and validates it with
 * GeneticHarvest. It derives a tier from 1 to 10 from the trait value and resolves the item id
 * from the trait key plus a tier suffix. The item lookup happens before GeneticHarvest.kill, so
 * the target dies only when a matching item exists.
 */
package net.fenvilia.genetics;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.fenvilia.research.GeneticResearch;

public final class GeneExtraction {
    public static final List<GeneticTrait> TRAITS = List.of(
            GeneticTrait.VITALITY, GeneticTrait.RECOVERY, GeneticTrait.STRENGTH, GeneticTrait.SPEED,
            GeneticTrait.RESISTANCE, GeneticTrait.TOUGHNESS, GeneticTrait.KNOCKBACK, GeneticTrait.JUMP,
            GeneticTrait.AGILITY, GeneticTrait.FLIGHT, GeneticTrait.FIRE, GeneticTrait.COLD,
            GeneticTrait.OXYGEN, GeneticTrait.VISION, GeneticTrait.SATURATION);

    private static final List<String> SUFFIXES = List.of(
            "_proto", "", "_alpha", "_beta", "_v", "_gamma", "_delta", "_omicron", "_omega", "_x");

    private GeneExtraction() {
    }

    public static String key(GeneticTrait trait) {
        // Recovery maps to "recovery" instead of a key taken from its path.
        return trait == GeneticTrait.RECOVERY ? "recovery" : trait.path().substring("attribute/".length());
    }

    public static GeneticTrait trait(String key) {
        // Returns null for an unknown mode. extract reports that case as an invalid target.
        return TRAITS.stream().filter(t -> key(t).equals(key)).findFirst().orElse(null);
    }

    public static int numericTier(int raw, int maximum) {
        // A raw value of 45 on a maximum of 100 gives 450/100 = 4. A raw value of 3 gives 0, which
        // is clamped up to 1. A raw value of 7 on a maximum of 7 gives 10. The long multiplication
        // prevents int overflow.
        return raw <= 0 ? 0 : Math.clamp((int) ((long) raw * 10L / maximum), 1, 10);
    }

    public static Identifier nucleotide(GeneticTrait trait, int tier) {
        if (!TRAITS.contains(trait) || tier < 1 || tier > 10)
            throw new IllegalArgumentException("Unknown extracted trait or tier");
        return Identifier.fromNamespaceAndPath("fenvilia",
                "nucleotides_" + key(trait) + SUFFIXES.get(tier - 1));
    }

    public static boolean extract(Player operator, double range, String mode) {
        // Extraction runs only on the server side.
        if (operator.level().isClientSide()) return false;
        GeneticTrait trait = trait(mode);
        if (operator instanceof ServerPlayer researcher
                && trait != null && !GeneticResearch.canExtract(researcher, trait)) {
            operator.sendOverlayMessage(Component.literal("Research this genetic trait before extracting it."));
            return false;
        }
        LivingEntity target = GeneticAnalyzer.target(operator, range);
        if (trait == null || target == null || !GeneticHarvest.geneticTarget(operator, target)) {
            operator.sendOverlayMessage(Component.translatable("fenvilia.extractor.invalid_target"));
            return false;
        }
        int raw = GenomeData.read(target, trait);
        // Flag traits have no magnitude, so any present flag gets a random tier from 1 to 10.
        int tier = trait.flag() ? raw == 0 ? 0 : operator.getRandom().nextInt(10) + 1
                : numericTier(raw, trait.maximum());
        if (tier == 0) {
            operator.sendOverlayMessage(Component.translatable("fenvilia.extractor.missing_trait"));
            return false;
        }
        Item item = BuiltInRegistries.ITEM.getValue(nucleotide(trait, tier));
        // This throws before the kill, so the target is left alive when the registry lacks the
        // item.
        if (item == null || item == Items.AIR)
            throw new IllegalStateException("Missing nucleotide item " + nucleotide(trait, tier));
        if (!GeneticHarvest.kill(target)) return false;
        ItemStack reward = new ItemStack(item);
        // If the inventory is full, the reward is dropped at the operator's position instead.
        if (!operator.getInventory().add(reward)) operator.drop(reward, false);
        return true;
    }
}
