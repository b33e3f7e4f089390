// Stand-in for Palladium's PlayerUtil: only the members Fenvilia uses.
package net.threetag.palladium.util;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class PlayerUtil {
    /** Plays a sound by id to one player only: the player hears a registered sound (its subtitle). */
    public static void playSound(net.minecraft.server.level.ServerPlayer player, double x, double y, double z, Identifier sound,
                                 SoundSource source, float volume, float pitch) {
        // This stub ignores the position, source, volume and pitch; Palladium plays the sound at
        // that point with them.
        net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.get(sound).ifPresent(player.connection::hearSound);
    }

    /** Plays a sound that only {@code player} hears (its subtitle). */
    public static void playSound(net.minecraft.server.level.ServerPlayer player, double x, double y, double z,
            SoundEvent sound, SoundSource source, float volume, float pitch) {
        player.connection.hearSound(net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound));
    }

    /** Plays a sound by id to every player within {@code range} of the point. Audio: the stand-in plays nothing. */
    public static void playSoundToAll(Level level, double x, double y, double z, double range, Identifier sound,
                                      SoundSource source, float volume, float pitch) {
    }

    /** Plays a sound to every player within {@code range} of the point. Audio: the stand-in plays nothing. */
    public static void playSoundToAll(Level level, double x, double y, double z, double range, SoundEvent sound,
                                      SoundSource source, float volume, float pitch) {
    }
}
