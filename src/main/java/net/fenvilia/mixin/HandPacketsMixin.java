/*
 * Cancels selected server packet handlers while PreventActionsAbility reports the player's hands
 * as blocked: hotbar selection, offhand swap and item drops, container clicks, pick-item and
 * creative slot writes. Each cancellation is followed by a resync of the held slot and open menus.
 * That rolls the client's predicted change back to the server's state.
 */
package net.fenvilia.mixin;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Enforce Prevent Actions on server-side hand and inventory packets.
@Mixin(ServerGamePacketListenerImpl.class)
abstract class HandPacketsMixin {
    @Shadow public ServerPlayer player;

    /**
     * Off the server thread this returns false, so a handler entered from the network thread goes
     * on to vanilla's thread hand-off, and the hand check is made when the handler runs on the
     * server thread.
     */
    private boolean fenvilia$locked() { return player.level().getServer().isSameThread() && PreventActionsAbility.handsBlocked(player); }

    private void fenvilia$sync() {
        // Re-sends the server's selected hotbar slot so a client that already switched slots snaps
        // back.
        player.connection.send((Packet) new ClientboundSetHeldSlotPacket(player.getInventory().getSelectedSlot()));
        // Pushes full inventory contents so any item the client moved or dropped locally
        // reappears.
        player.inventoryMenu.sendAllDataToRemote();
        // A separate open container is resynced too; the reference comparison avoids sending the
        // inventory menu twice.
        if (player.containerMenu != player.inventoryMenu) player.containerMenu.sendAllDataToRemote();
    }

    @Inject(method = "handleSetCarriedItem", at = @At("HEAD"), cancellable = true)
    private void fenvilia$select(ServerboundSetCarriedItemPacket packet, CallbackInfo ci) { if (fenvilia$locked()) { fenvilia$sync(); ci.cancel(); } }

    /**
     * Only offhand swap and the two drop actions are cancelled; every other player action reaches
     * vanilla even while hands are blocked.
     */
    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void fenvilia$swapDrop(ServerboundPlayerActionPacket packet, CallbackInfo ci) { if (fenvilia$locked()) switch (packet.getAction()) {
        case SWAP_ITEM_WITH_OFFHAND, DROP_ITEM, DROP_ALL_ITEMS -> { fenvilia$sync(); ci.cancel(); }
        default -> {}
    } }

    /**
     * Clicks are blocked more narrowly: PreventActionsAbility decides from the menu, slot, button
     * and input whether this click touches a blocked hand.
     */
    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void fenvilia$click(ServerboundContainerClickPacket packet, CallbackInfo ci) { if (fenvilia$locked() && PreventActionsAbility.handClickBlocked(player.containerMenu, packet.slotNum(), packet.buttonNum(), packet.containerInput(), player)) { fenvilia$sync(); ci.cancel(); } }

    /**
     * One injector covers both pick-item handlers and reads no packet data, so any pick request is
     * refused while blocked.
     */
    @Inject(method = {"handlePickItemFromBlock", "handlePickItemFromEntity"}, at = @At("HEAD"), cancellable = true)
    private void fenvilia$pick(CallbackInfo ci) { if (fenvilia$locked()) { fenvilia$sync(); ci.cancel(); } }

    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void fenvilia$creative(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        int slot = packet.slotNum();
        // The bounds check keeps getSlot away from a client-sent slot below zero or at or past
        // slots.size(); such slots skip the hand test and fall through to vanilla.
        if (fenvilia$locked() && slot >= 0 && slot < player.inventoryMenu.slots.size() && PreventActionsAbility.handSlot(player.inventoryMenu.getSlot(slot), player)) { fenvilia$sync(); ci.cancel(); }
    }
}
