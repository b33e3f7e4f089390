// Stand-in for Minecraft's ClientboundSoundPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    private final net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound;
    private final net.minecraft.sounds.SoundSource source;
    /**
     * Minecraft keeps the position as int eighths of a block; this stub keeps doubles exactly.
     */
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;
    private final long seed;

    /** Plays a sound at a position for the receiving player. */
    public ClientboundSoundPacket(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source,
                                  double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }
}
