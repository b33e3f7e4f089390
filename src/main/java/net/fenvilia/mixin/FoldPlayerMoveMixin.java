/*
 * Intercepts player movement packets on the server before vanilla handling. It passes the claimed
 * offset to FoldTraversal.move; if that reports a fold crossing, the vanilla handler is skipped.
 * Otherwise the packet goes through vanilla unchanged.
 */
package net.fenvilia.mixin;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.spacetime.FoldTraversal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class FoldPlayerMoveMixin {
    @Shadow
    public ServerPlayer player;
    @Shadow
    private Vec3 awaitingPositionFromClient;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void fenvilia$foldPacket(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        // Vanilla keeps the packet when this runs off the server thread, while a teleport
        // confirmation is pending, while stasis locks movement, or when the packet carries no
        // position.
        if (!player.level().getServer().isSameThread() || awaitingPositionFromClient != null
                || StasisControl.movementLocked(player) || !packet.hasPosition()) return;
        Vec3 from = player.position();
        // Each coordinate the packet lacks falls back to the current position.
        Vec3 claimed = new Vec3(packet.getX(from.x), packet.getY(from.y), packet.getZ(from.z));
        // Rejects NaN or infinite coordinates and moves of 10 blocks or more. For example, an
        // 8-block step (squared 64) is handled here, while a 10-block one (100) goes to vanilla.
        if (!Double.isFinite(claimed.lengthSqr()) || claimed.distanceToSqr(from) >= 100) return;
        if (FoldTraversal.move(player, claimed.subtract(from))) {
            callback.cancel();
        }
    }
}
