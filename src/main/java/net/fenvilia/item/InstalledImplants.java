/*
 * Finds which registered implants an entity carries and feeds that one list to two users: a text
 * readout for the analyzer and a routine that re-grants implant powers. An implant counts as
 * installed only when its attachment exists on the entity and reads as a non-zero integer. Both
 * report and restore call installed first and stop when it returns an empty list.
 */
package net.fenvilia.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

/** One source for the analyzer readout and implant power restoration. */
public final class InstalledImplants {
    private InstalledImplants() {}

    /** Implants whose attachment is present and non-zero on the entity. */
    public static List<RegistryEntries.Implant> installed(LivingEntity entity) {
        List<RegistryEntries.Implant> result = new ArrayList<>();
        for (RegistryEntries.Implant implant : FenviliaRegistries.IMPLANTS.entries().values()) {
            // hasData is checked before get, so an entity that never received the attachment is
            // skipped rather than read; a stored 0 counts as not installed.
            if (entity.hasData(PlayerAttachments.type(implant.attachment()))
                    && (int) PlayerAttachments.get(entity, implant.attachment()) != 0) result.add(implant);
        }
        return List.copyOf(result);
    }

    /** Analyzer lines; the destabilizer entry shows its current level. */
    public static List<Component> report(LivingEntity entity) {
        List<RegistryEntries.Implant> implants = installed(entity);
        if (implants.isEmpty()) return List.of();
        List<Component> result = new ArrayList<>();
        // All implants share one comma-joined line; the destabilizer entry gets a space and the
        // numeral for its current level appended to its name.
        result.add(Component.translatable("fenvilia.analyzer.implants", String.join(", ", implants.stream()
                .map(i -> i.name() + (i.id().equals("destabilizer") ? " "
                + DestabilizerImplant.numeral(DestabilizerImplant.level(entity)) : "")).toList()))
                .withColor(0x80D4DF));
        // Each implant with a non-blank warning adds its own red line after the summary, in the
        // same order as the summary.
        for (RegistryEntries.Implant implant : implants) if (!implant.warning().isBlank()) result.add(
                Component.literal(implant.warning()).withColor(0xFF5555));
        return List.copyOf(result);
    }

    /** Reapplies the base gene bundle and the power of every installed implant. */
    public static void restore(LivingEntity entity) {
        List<RegistryEntries.Implant> implants = installed(entity);
        // With no implants, the base bundle is not reapplied either, so such entities are left
        // untouched.
        if (implants.isEmpty()) return;
        GeneticPowers.giveBase(entity);
        for (RegistryEntries.Implant implant : implants)
            GeneticPowers.setPower(entity, implant.power(), true);
    }
}
