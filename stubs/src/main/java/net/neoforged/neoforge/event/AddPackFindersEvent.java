// Stand-in for NeoForge's AddPackFindersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent {
    /** A built-in pack found in a mod's resources, as {@link #addPackFinders} adds it. */
    public record BuiltInPack(net.minecraft.resources.Identifier path, net.minecraft.server.packs.PackType type,
            net.minecraft.network.chat.Component title, net.minecraft.server.packs.repository.PackSource source,
            boolean alwaysActive, net.minecraft.server.packs.repository.Pack.Position position) {
    }

    private final net.minecraft.server.packs.PackType packType;

    private final java.util.List<BuiltInPack> packs = new java.util.ArrayList<>();

    /** Asks for the packs of {@code packType}. */
    public AddPackFindersEvent(net.minecraft.server.packs.PackType packType) {
        this.packType = packType;
    }

    /**
     * Adds the pack at {@code path} in the mod resources, if it is of the type asked for; an
     * always-active pack cannot be turned off.
     */
    public void addPackFinders(net.minecraft.resources.Identifier path, net.minecraft.server.packs.PackType type,
            net.minecraft.network.chat.Component title, net.minecraft.server.packs.repository.PackSource source,
            boolean alwaysActive, net.minecraft.server.packs.repository.Pack.Position position) {
        // Only records the pack, while NeoForge also looks the path up in the mod's files and
        // builds the pack.
        if (type == packType) packs.add(new BuiltInPack(path, type, title, source, alwaysActive, position));
    }

}
