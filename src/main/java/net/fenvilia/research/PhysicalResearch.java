/*
 * Decides and performs the fixed-reagent discovery: a vial of the serum's previous serum, with
 * prerequisites met and the serum not yet unlocked, is exchanged for the serum's own vial and its
 * unlock. LaboratoryMenu uses ready and matchesSample for its status and complete to act.
 */
package net.fenvilia.research;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

/** Authoritative finished-serum bridge for fixed-reagent discoveries. */
public final class PhysicalResearch {
    private PhysicalResearch() {
    }

    /**
     * Accepts only a non-empty stack of the previous serum's registered vial; an unknown previous
     * serum or an unparsable or unregistered vial id rejects every sample.
     */
    public static boolean matchesSample(ItemStack sample, RegistryEntries.Serum serum) {
        RegistryEntries.Serum previous = FenviliaRegistries.SERUMS.byId(serum.research().previous()).orElse(null);
        Identifier previousVial = previous == null ? null : Identifier.tryParse(previous.vialItem());
        return !sample.isEmpty() && previousVial != null && BuiltInRegistries.ITEM.containsKey(previousVial)
                && sample.is(BuiltInRegistries.ITEM.getValue(previousVial));
    }

    public static boolean ready(ServerPlayer player, RegistryEntries.Serum serum) {
        return !ResearchService.progress(player).unlocked().contains(serum.id())
                && ResearchService.prerequisitesMet(player, serum.id());
    }

    /**
     * Every check, including that the result vial id is registered, runs before any change, so
     * failure leaves sample and progress untouched; success consumes one sample, unlocks, gives
     * one vial and shows the description.
     */
    public static boolean complete(ServerPlayer player, RegistryEntries.Serum serum, ItemStack sample) {
        if (!ready(player, serum) || !matchesSample(sample, serum)) return false;
        Identifier result = Identifier.tryParse(serum.vialItem());
        if (result == null || !BuiltInRegistries.ITEM.containsKey(result)) return false;
        sample.shrink(1);
        player.setData(ResearchData.PROGRESS, ResearchService.progress(player).unlock(serum.id()));
        player.getInventory().placeItemBackInInventory(new ItemStack(BuiltInRegistries.ITEM.getValue(result)));
        player.sendSystemMessage(Component.literal(serum.description()).withColor(0x99CCFF));
        return true;
    }
}
