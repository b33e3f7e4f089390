/*
 * Helpers over an entity's three weakness attachment slots, where a stored id of 0 marks an empty
 * slot.
 */
package net.fenvilia.genetics;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

public final class WeaknessAssignments {
    /**
     * Returns the first of slots 1 to 3 that holds 0, or 0 when all three are filled.
     */
    public static int emptySlot(LivingEntity entity) {
        for (int slot = 1; slot <= 3; slot++) if ((int) PlayerAttachments.get(entity, "fenvilia:weakness" + slot) == 0) return slot;
        return 0;
    }

    public static boolean eligible(LivingEntity entity, RegistryEntries.Weakness candidate) {
        // A blank group never conflicts. Otherwise the candidate is refused if any slot already
        // holds a weakness of the same group.
        if (candidate.group().isBlank()) return true;
        for (int slot = 1; slot <= 3; slot++) {
            Optional<RegistryEntries.Weakness> old = FenviliaRegistries.WEAKNESSES.get((int) PlayerAttachments.get(entity, "fenvilia:weakness" + slot));
            if (old.isPresent() && old.get().group().equals(candidate.group())) return false;
        }
        return true;
    }

    private WeaknessAssignments() {
    }
}
