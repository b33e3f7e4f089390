/*
 * Isolates a special power from a targeted superhuman mob into a DNA item, killing the mob.
 * extract runs its checks in a fixed order (research, target, power, then stamina) and changes
 * nothing until all of them pass. The DNA stack is created before the kill, so a failed creation
 * leaves the mob alive. Stamina is only deducted after a successful kill.
 */
package net.fenvilia.genetics;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.research.GeneticResearch;

public final class GeneticIsolation {
    private GeneticIsolation() {
    }

    public static boolean extract(Player operator, double range, int slot, int maximumStaminaCost, Identifier bonusPower) {
        // slot must be 1 to 3, selecting POWER_1 to POWER_3.
        if (operator.level().isClientSide() || slot < 1 || slot > 3) return false;
        // Only server players are checked against research; other operators skip this check.
        if (operator instanceof ServerPlayer researcher && !GeneticResearch.canIsolate(researcher)) {
            operator.sendOverlayMessage(Component.literal("Research all fifteen genetic traits before isolating powers."));
            return false;
        }
        LivingEntity target = GeneticAnalyzer.target(operator, range);
        if (target == null || !GeneticHarvest.eligible(operator, target)) {
            operator.sendOverlayMessage(Component.translatable("fenvilia.extractor.invalid_target"));
            return false;
        }
        GeneticTrait trait = slot == 1 ? GeneticTrait.POWER_1 : slot == 2 ? GeneticTrait.POWER_2 : GeneticTrait.POWER_3;
        RegistryEntries.SpecialPower power = FenviliaRegistries.SPECIAL_POWERS
                .get(GenomeData.read(target, trait)).orElse(null);
        // The power must be registered, carry DNA data and be marked extractable.
        if (power == null || power.dna() == null || !power.dna().extractable()) {
            operator.sendOverlayMessage(Component.translatable("fenvilia.isolator.unavailable"));
            return false;
        }
        net.threetag.palladium.power.EntityPowerHandler handler = net.threetag.palladium.power.PowerUtil.getPowerHandler(operator);
        // Holding bonusPower makes isolation cost no stamina.
        boolean free = handler != null && handler.getPowerInstance(bonusPower) != null;
        int current = PlayerAttachments.get(operator, "fenvilia:stamina/max");
        if (!free && current < maximumStaminaCost) {
            operator.sendOverlayMessage(Component.translatable("fenvilia.isolator.cost", maximumStaminaCost));
            return false;
        }
        ItemStack dna = PowerDna.create(power);
        if (dna.isEmpty() || !GeneticHarvest.kill(target)) return false;
        GeneticHarvest.blood(target, 30, 0.7D, true);
        // The cost lowers maximum stamina: a maximum of 20 with a cost of 6 becomes 14.
        if (!free) PlayerAttachments.set(operator, "fenvilia:stamina/max", current - maximumStaminaCost);
        // If the inventory is full, the item drops at the operator instead.
        if (!operator.getInventory().add(dna)) operator.drop(dna, false);
        return true;
    }
}
