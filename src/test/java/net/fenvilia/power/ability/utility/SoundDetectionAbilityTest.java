/*
 * Checks that a granted sound_detection ability sends its holder exactly one entity-adding packet
 * when two sounds play near it. One sound is the holder's own and the other has no source player.
 * The holder's connection is replaced by one that records every outgoing packet instead of sending
 * it, so the result is counted straight from that list.
 */
package net.fenvilia.power.ability.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import org.junit.jupiter.api.Test;

/** sound_detection: server sounds within range are shown to the holder as private markers. */
class SoundDetectionAbilityTest {
    @Test
    void theHolderGetsAMarkerForAnotherSoundButNotForTheirOwn() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        List<Packet<?>> sent = new ArrayList<>();
        player.connection = new ServerGamePacketListenerImpl(player) {
            @Override
            public void send(Packet<?> packet) {
                sent.add(packet);
            }
        };
        player.connection.setClient(message -> { });
        PowerTestGame.grant(player, "hearing", "{\"type\":\"fenvilia:sound_detection\"}");
        // The ability gets one tick after the grant, before either sound is played.
        PowerTestGame.tick(player, 1);
        // The game plays a player's own sounds at the player's position, for everyone else.
        player.level().playSound(player, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_SWIM, SoundSource.PLAYERS, 1F, 1F);
        // A null player makes this sound belong to nobody; it plays six blocks along x from the
        // holder.
        player.level().playSound(null, 6, 64, 0, SoundEvents.PLAYER_SWIM, SoundSource.PLAYERS, 1F, 1F);
        // Markers arrive as add-entity packets, so a count of 2 would mean the holder's own swim
        // sound was marked too.
        assertEquals(1, sent.stream().filter(ClientboundAddEntityPacket.class::isInstance).count());
    }
}
