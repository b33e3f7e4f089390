/*
 * Adds a built-in server data pack from the mod's `packs/material_features` folder by listening
 * for `AddPackFindersEvent`.
 */
package net.fenvilia.registry;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class FenviliaMaterialFeatures {
    public static void register(IEventBus bus) {
        // `true` keeps the pack always active, and `BOTTOM` places it beneath other packs, so
        // their files override its files.
        bus.addListener((AddPackFindersEvent event) -> event.addPackFinders(
                Identifier.parse("fenvilia:packs/material_features"), PackType.SERVER_DATA,
                Component.literal("Fenvilia Materials"), PackSource.DEFAULT,
                true, Pack.Position.BOTTOM));
    }

    private FenviliaMaterialFeatures() {}
}
