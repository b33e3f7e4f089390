/*
 * Constrains movement packets handled on the server thread. A packet is rewritten when
 * StasisControl reports a movement lock, the player is not stopped, the TemporalHistory lock level
 * is below 2 and the packet has a position. The rewrite keeps the server's X and Z and passes
 * rotation and flags through. The second handler cancels the packet when the player is stopped or
 * the lock level is 2 or more, teleporting the client back if it tried to move or turn. These
 * conditions never overlap.
 */
package net.fenvilia.mixin;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.MovementLockAbility;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class TemporalPlayerMixin {
    @Shadow public ServerPlayer player;

    @ModifyVariable(method = "handleMovePlayer", at = @At("HEAD"), argsOnly = true)
    private ServerboundMovePlayerPacket fenvilia$horizontal(ServerboundMovePlayerPacket packet) {
        // handleMovePlayer can be entered off the server thread before the game reschedules it, so
        // the isSameThread check confines the rewrite to the server-thread pass.
        if (
                this.player.level().getServer().isSameThread()
                        && StasisControl.movementLocked(this.player)
                        && !TemporalFields.stopped(this.player)
                        && TemporalHistory.lock(this.player) < 2
                        && packet.hasPosition()
        ) {
            // Building a new PosRot replaces the incoming packet for the rest of the handler, so
            // vanilla then processes the pinned coordinates.
            return new ServerboundMovePlayerPacket.PosRot(
                    this.player.getX(),
                    MovementLockAbility.locked(this.player)
                            ? Math.min(this.player.getY(), packet.getY(this.player.getY()))
                            : packet.getY(this.player.getY()),
                    this.player.getZ(),
                    packet.getYRot(this.player.getYRot()),
                    packet.getXRot(this.player.getXRot()),
                    packet.isOnGround(),
                    packet.horizontalCollision()
            );
        }

        return packet;
    }

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void fenvilia$stasis(ServerboundMovePlayerPacket packet, CallbackInfo inject) {
        if (
                this.player.level().getServer().isSameThread()
                        && (
                        TemporalFields.stopped(this.player)
                                || TemporalHistory.lock(this.player) >= 2
                )
        ) {
            // Position is compared per axis with a tolerance of 1.0E-5, so tiny floating
            // differences cause no teleport. Rotation is compared exactly.
            if (
                    (
                            packet.hasPosition()
                                    && (
                                    Math.abs(packet.getX(this.player.getX()) - this.player.getX()) > 1.0E-5D
                                            || Math.abs(packet.getY(this.player.getY()) - this.player.getY()) > 1.0E-5D
                                            || Math.abs(packet.getZ(this.player.getZ()) - this.player.getZ()) > 1.0E-5D
                            )
                    )
                            || (
                            packet.hasRotation()
                                    && (
                                    packet.getYRot(this.player.getYRot()) != this.player.getYRot()
                                            || packet.getXRot(this.player.getXRot()) != this.player.getXRot()
                            )
                    )
            ) {
                // The teleport puts the client back at the server's position and rotation, so its
                // view does not drift away from the frozen state.
                this.player.connection.teleport(
                        this.player.getX(),
                        this.player.getY(),
                        this.player.getZ(),
                        this.player.getYRot(),
                        this.player.getXRot()
                );
            }

            // The packet is cancelled whether or not a teleport was sent, so no movement is
            // applied while stopped.
            inject.cancel();
        }
    }
}
