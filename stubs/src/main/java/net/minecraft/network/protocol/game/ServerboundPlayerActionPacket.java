// Stand-in for Minecraft's ServerboundPlayerActionPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** A player's hand action: swapping hands or dropping items. */
public record ServerboundPlayerActionPacket(Action getAction) {
    /** The actions the mod reacts to. */
    public enum Action {
        SWAP_ITEM_WITH_OFFHAND, DROP_ITEM, DROP_ALL_ITEMS
    }
}
