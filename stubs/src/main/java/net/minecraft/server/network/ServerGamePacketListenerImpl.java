// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members Fenvilia uses.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

/** A player's game connection on the server. There is no network here, so nothing is sent. */
public class ServerGamePacketListenerImpl {
    /**
     * Where the player was sent by a teleport the client has yet to confirm; the stand-in's client
     * end takes teleports at once, so nothing is awaited and this stays null.
     */
    private net.minecraft.world.phys.Vec3 awaitingPositionFromClient;

    /**
     * A move from the client: rotation is taken as sent, the position as far as blocks allow (moves
     * of 10 blocks or more are refused); the client's on-ground flag stands unless the move itself
     * lands or lifts the player.
     */
    public void handleMovePlayer(net.minecraft.network.protocol.game.ServerboundMovePlayerPacket packet) {
        if (awaitingPositionFromClient != null || player.isRemoved()) return;
        if (packet.hasRotation()) {
            player.setYRot(packet.getYRot(player.getYRot()));
            player.setXRot(packet.getXRot(player.getXRot()));
        }
        if (packet.hasPosition()) {
            net.minecraft.world.phys.Vec3 claimed = new net.minecraft.world.phys.Vec3(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
            // Here a non-finite position is ignored and a far move is dropped; Minecraft
            // disconnects the player for the first and sends the player back for the second.
            if (!Double.isFinite(claimed.lengthSqr()) || claimed.distanceToSqr(player.position()) >= 100.0) return;
            player.setOnGround(packet.isOnGround());
            player.move(net.minecraft.world.entity.MoverType.PLAYER, claimed.subtract(player.position()));
        }
    }

    /** The client selected a hotbar slot; slots outside 0 to 8 are ignored. */
    public void handleSetCarriedItem(net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket packet) {
        if (packet.getSlot() < 0 || packet.getSlot() > 8) return;
        player.getInventory().setSelectedSlot(packet.getSlot());
    }

    /** Swaps the hands' items, or drops one item (or the whole stack) of the selected slot. */
    public void handlePlayerAction(net.minecraft.network.protocol.game.ServerboundPlayerActionPacket packet) {
        if (player.isSpectator()) return;
        switch (packet.getAction()) {
            case SWAP_ITEM_WITH_OFFHAND -> {
                net.minecraft.world.item.ItemStack offhand = player.getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND);
                player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND));
                player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, offhand);
            }
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                net.minecraft.world.item.ItemStack selected = player.getInventory().getSelectedItem();
                if (selected.isEmpty()) return;
                int count = packet.getAction() == net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS ? selected.getCount() : 1;
                player.drop(player.getInventory().removeItem(player.getInventory().getSelectedSlot(), count), false);
            }
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            case START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK ->
                    player.gameMode.handleBlockBreakAction(packet.getPos(), packet.getAction(), player.level().getMaxY());
        }
    }

    /** A click on a slot of the open menu. */
    public void handleContainerClick(net.minecraft.network.protocol.game.ServerboundContainerClickPacket packet) {
        if (player.isSpectator() || player.containerMenu == null) return;
        // The packet's container id and the menu's stillValid go unchecked in this stub; Minecraft
        // ignores clicks meant for another container or for a menu no longer valid.
        player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
    }

    /** Middle click on a block within reach: selects a hotbar slot holding the block's item, or in creative puts it in the selected slot. */
    public void handlePickItemFromBlock(net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket packet) {
        if (!player.isWithinBlockInteractionRange(packet.pos(), 1.0)) return;
        net.minecraft.world.item.Item item = player.level().getBlockState(packet.pos()).getBlock().asItem();
        if (item == net.minecraft.world.item.Items.AIR) return;
        net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
        // Only the hotbar is searched here; Minecraft also finds the item elsewhere in the
        // inventory and swaps it into the hotbar.
        for (int slot = 0; slot < 9; slot++) {
            if (inventory.getItem(slot).getItem() == item) {
                inventory.setSelectedSlot(slot);
                return;
            }
        }
        if (player.isCreative()) inventory.setItem(inventory.getSelectedSlot(), new net.minecraft.world.item.ItemStack(item));
    }

    /** Middle click on an entity within reach; entities have no pick item in the stand-in, so nothing is picked. */
    public void handlePickItemFromEntity(net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket packet) {
        net.minecraft.world.entity.Entity target = player.level().getEntity(packet.id());
        if (target == null || !player.isWithinEntityInteractionRange(target, 3.0)) return;
    }

    /** A creative player put a stack into an inventory menu slot. */
    public void handleSetCreativeModeSlot(net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket packet) {
        if (!player.isCreative()) return;
        int slot = packet.slotNum();
        // Slot 0 is accepted and -1 is ignored here; Minecraft takes only slots 1 to 45 and treats
        // -1 as dropping the stack.
        if (slot < 0 || slot >= player.inventoryMenu.slots.size()) return;
        player.inventoryMenu.getSlot(slot).setByPlayer(packet.itemStack() == null ? net.minecraft.world.item.ItemStack.EMPTY : packet.itemStack().copy());
        player.inventoryMenu.sendAllDataToRemote();
    }
    /** The client's end of the menus the server opens and closes. */
    public interface ClientScreens {
        /** A menu opened: its container id, type, title and the extra data bytes written for the client. */
        void open(int containerId, net.minecraft.world.inventory.MenuType<?> type, net.minecraft.network.chat.Component title, byte[] data);

        /** The server closed the menu of that container id. */
        void close(int containerId);

        /** The open menu's slots, carried stack and data values, for the client's menu of that id. */
        default void update(int containerId, java.util.List<net.minecraft.world.item.ItemStack> items,
                            net.minecraft.world.item.ItemStack carried, int[] data) {
        }
    }

    private ClientScreens screens = new ClientScreens() {
        @Override
        public void open(int containerId, net.minecraft.world.inventory.MenuType<?> type, net.minecraft.network.chat.Component title, byte[] data) {
        }

        @Override
        public void close(int containerId) {
        }
    };

    /** Connects the client end of menus. */
    public void setScreens(ClientScreens screens) {
        this.screens = screens;
    }

    /** Tells the client to open the screen of a menu (the open-screen packet, with the menu's extra data). */
    public void openScreen(int containerId, net.minecraft.world.inventory.MenuType<?> type, net.minecraft.network.chat.Component title, byte[] data) {
        screens.open(containerId, type, title, data);
    }

    /** Sends the client a menu's contents (the set-content and set-data packets). */
    public void sendContainerContent(net.minecraft.world.inventory.AbstractContainerMenu menu,
            java.util.List<net.minecraft.world.item.ItemStack> items, net.minecraft.world.item.ItemStack carried, int[] data) {
        screens.update(menu.containerId, items, carried, data);
    }

    /** Tells the client to close the screen of a menu. */
    public void closeScreen(int containerId) {
        screens.close(containerId);
    }

    /** The client closed the screen of the open menu: the menu closes on the server too. */
    public void handleContainerClose(int containerId) {
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) player.closeContainer();
    }

    /** The client pressed a button of the open menu; a menu the player may no longer use ignores it. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        if (player.isSpectator() || player.containerMenu == null || player.containerMenu.containerId != containerId
                || !player.containerMenu.stillValid(player)) return;
        if (player.containerMenu.clickMenuButton(player, buttonId)) player.containerMenu.broadcastChanges();
    }

    /** The player chose a trade of the open merchant menu: its payment moves into the payment slots. */
    public void handleSelectTrade(net.minecraft.network.protocol.game.ServerboundSelectTradePacket packet) {
        if (player.containerMenu instanceof net.minecraft.world.inventory.MerchantMenu merchant && merchant.stillValid(player)) {
            merchant.tryMoveItems(packet.getItem());
            merchant.broadcastChanges();
        }
    }
    private java.util.function.Consumer<net.minecraft.network.chat.Component> client = message -> { };

    /** Connects the client end: where the messages sent to this player arrive. */
    public void setClient(java.util.function.Consumer<net.minecraft.network.chat.Component> client) {
        this.client = client;
    }

    /** Sends a chat or overlay message to the client. */
    public void sendMessage(net.minecraft.network.chat.Component message) {
        client.accept(message);
    }

    /** Sends the client a sound the player hears; the client shows its subtitle, as the game's subtitle option does. */
    public void hearSound(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound) {
        var id = sound.unwrapKey().map(key -> key.identifier().toString()).orElse(String.valueOf(sound.value().location()));
        client.accept(net.minecraft.network.chat.Component.literal("Subtitle: " + id));
    }
    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection();

    /** The underlying network link. */
    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    /** The player; replaced when the player respawns. */
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Sends a game packet to the client: an action-bar text is shown (as a message); in
     * single-player the client handles the others the mod reads, and the rest go nowhere.
     */
    public void send(Packet<?> packet) {
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket bar) sendMessage(bar.text());
        else launcher.game.Payloads.toPlayer(player, packet);
    }

    /** Moves the player to the position with the given rotation. */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.setPos(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
    }

    /**
     * Moves the player to the given position and velocity; rotation listed in {@code relatives}
     * is added to the current one.
     */
    public void teleport(PositionMoveRotation target, Set<Relative> relatives) {
        // Position and movement are always set as given; Minecraft also treats the position and
        // movement entries of relatives as offsets.
        player.setPos(target.position());
        player.setDeltaMovement(target.deltaMovement());
        player.setYRot(relatives.contains(Relative.Y_ROT) ? player.getYRot() + target.yRot() : target.yRot());
        player.setXRot(relatives.contains(Relative.X_ROT) ? player.getXRot() + target.xRot() : target.xRot());
    }
}
