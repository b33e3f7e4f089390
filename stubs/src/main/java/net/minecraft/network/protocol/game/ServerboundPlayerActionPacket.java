// Stand-in for Minecraft's ServerboundPlayerActionPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** A player's hand action: swapping hands, dropping items or letting go of the item in use. */
public record ServerboundPlayerActionPacket(Action getAction) {
    /** The actions the mod reacts to. */
    public enum Action {
        SWAP_ITEM_WITH_OFFHAND, DROP_ITEM, DROP_ALL_ITEMS, RELEASE_USE_ITEM
    }
}
