/*
 * Resolves which cybernetic occupies each registered slot from integer attachments on an entity,
 * and sums their stability values. Removal goes through consumeCybernetic, which clears the slot,
 * recalculates the stored stability total and revokes a superpower once no remaining part grants
 * it. detachCybernetic first walks, recursively, the slots whose requiresSlot points at the
 * removed slot, so dependents leave before their parent, and artificial dependents are dropped at
 * the entity as item stacks. Both public removal methods return false on the client side.
 */
package net.fenvilia.registry;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.fenvilia.cybernetics.CyberneticItems;
import net.fenvilia.cybernetics.CyberneticStability;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.SerumEffects;

/** Reads and changes the cybernetics installed on an entity. */
public final class RegistryPlayerData {
    private RegistryPlayerData() {}

    public record InstalledCybernetic(String slot, RegistryEntries.Cybernetic cybernetic) {}

    /**
     * An unknown slot id throws rather than returning empty; a known slot whose stored value
     * matches no cybernetic yields empty.
     */
    public static Optional<RegistryEntries.Cybernetic> installedCybernetic(IAttachmentHolder player, String slotId) {
        var slot = FenviliaRegistries.CYBERNETIC_SLOTS.get(slotId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown cybernetic slot " + slotId));
        int selected = PlayerAttachments.get(player, slot.attachment());
        return FenviliaRegistries.cyberneticBySlotAndValue(slotId, selected);
    }

    /**
     * Slots without an installed part are skipped by flatMap, so the list can be shorter than the
     * slot registry.
     */
    public static List<InstalledCybernetic> installedCybernetics(IAttachmentHolder player) {
        return FenviliaRegistries.CYBERNETIC_SLOTS.entries().keySet().stream()
                .flatMap(slot -> installedCybernetic(player, slot).stream().map(cybernetic -> new InstalledCybernetic(slot, cybernetic)))
                .toList();
    }

    public static int totalCyberneticStability(IAttachmentHolder player) {
        return installedCybernetics(player).stream().mapToInt(part -> part.cybernetic().stability()).sum();
    }

    /**
     * Starts from the stored stability attachment, not a fresh sum. Under the electromagnetic
     * pulse effect or a nonzero toggle, negative stability values are taken back out: with parts
     * of stability 5 and -3 and a stored 2, raw becomes 2 - (-3) = 5 before loadPercent converts
     * it.
     */
    public static int effectiveCyberneticStability(LivingEntity player) {
        int raw = PlayerAttachments.get(player, "fenvilia:cybernetics/stability");
        if (player.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE)
                || (Integer) PlayerAttachments.get(player, "fenvilia:cybernetics/toggle") != 0) {
            raw -= installedCybernetics(player).stream()
                    .mapToInt(part -> Math.min(0, part.cybernetic().stability()))
                    .sum();
        }
        return CyberneticStability.loadPercent(player, raw);
    }

    public static boolean consumeCybernetic(LivingEntity player, String slotId, String cyberneticId) {
        if (player.level().isClientSide()) return false;
        var cybernetic = installedCybernetic(player, slotId).orElse(null);
        if (cybernetic == null || !cybernetic.id().equals(cyberneticId)) return false;
        var slot = FenviliaRegistries.CYBERNETIC_SLOTS.get(slotId).orElseThrow();
        // The slot is cleared before the total is recomputed and before the superpower check, so
        // the removed part counts in neither.
        PlayerAttachments.set(player, slot.attachment(), 0);
        CyberneticItems.remove(player, slotId);
        PlayerAttachments.set(player, "fenvilia:cybernetics/stability", totalCyberneticStability(player));
        // The power stays while another installed part still grants the same superpower.
        if (cybernetic.superpower() != null && installedCybernetics(player).stream().noneMatch(
                part -> cybernetic.superpower().equals(part.cybernetic().superpower()))) {
            GeneticPowers.setPower(player, cybernetic.superpower(), false);
        }
        return true;
    }

    /** Removes the requested component after detaching its dependents; biological dependents drop no item. */
    public static boolean detachCybernetic(LivingEntity player, String slotId, String cyberneticId) {
        var cybernetic = installedCybernetic(player, slotId).orElse(null);
        if (player.level().isClientSide() || cybernetic == null || !cybernetic.id().equals(cyberneticId)) return false;
        detachDependents(player, slotId, new HashSet<>());
        return consumeCybernetic(player, slotId, cyberneticId);
    }

    private static void detachDependents(LivingEntity player, String parent, Set<String> visiting) {
        // visiting stops cycles in requiresSlot chains; a slot already on the current path is not
        // entered again.
        if (!visiting.add(parent)) return;
        for (var slot : FenviliaRegistries.CYBERNETIC_SLOTS.entries().values()) {
            if (!parent.equals(slot.requiresSlot()) || visiting.contains(slot.id())) continue;
            var dependent = installedCybernetic(player, slot.id()).orElse(null);
            if (dependent == null) continue;
            boolean artificial = !dependent.type().equals("Biological");
            // Biological dependents of non-players stay installed, and their own dependents are
            // not visited.
            if (!artificial && !(player instanceof Player)) continue;
            // Recursing first removes deeper dependents before this one.
            detachDependents(player, slot.id(), visiting);
            // The stack is built before consuming, while the part is still recorded in the slot.
            var item = artificial ? CyberneticItems.stack(player, slot.id(), dependent) : ItemStack.EMPTY;
            if (consumeCybernetic(player, slot.id(), dependent.id()) && artificial) {
                player.spawnAtLocation((ServerLevel) player.level(), item);
            }
        }
    }
}
