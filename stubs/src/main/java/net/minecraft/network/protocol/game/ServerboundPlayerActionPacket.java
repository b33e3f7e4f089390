// Stand-in for Minecraft's ServerboundPlayerActionPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** A player's hand action: mining a block, swapping hands, dropping items or letting go of the item in use. */
public record ServerboundPlayerActionPacket(Action getAction, net.minecraft.core.BlockPos getPos) {
    /** An action on no block. */
    public ServerboundPlayerActionPacket(Action action) {
        this(action, net.minecraft.core.BlockPos.ZERO);
    }

    /** The actions the mod reacts to. */
    public enum Action {
        /**
         * Ordinals differ from Minecraft's enum order.
         */
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, SWAP_ITEM_WITH_OFFHAND, DROP_ITEM, DROP_ALL_ITEMS, RELEASE_USE_ITEM
    }
}
