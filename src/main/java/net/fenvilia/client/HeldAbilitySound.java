/*
 * Plays a held ability's sound as a looping sound that follows the playing entity at eye height.
 * register() installs the playback hook, which only plays sounds whose ID exists in the sound
 * registry. Each tick the sound either stops or moves to the entity's current position.
 */
package net.fenvilia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.fenvilia.power.ability.utility.HeldSoundAbility;

final class HeldAbilitySound extends AbstractTickableSoundInstance {
    private final HeldSoundAbility.Playback playback;

    private HeldAbilitySound(HeldSoundAbility.Playback playback) {
        super(BuiltInRegistries.SOUND_EVENT.getValue(playback.ability().sound), playback.entity().getSoundSource(), RandomSource.create());
        this.playback = playback;

        volume = playback.ability().volume;
        pitch = playback.ability().pitch;
        looping = true;
        delay = 0;
        position();
    }

    static void register() {
        HeldSoundAbility.playback = playback -> {
            if (BuiltInRegistries.SOUND_EVENT.containsKey(playback.ability().sound)) {
                Minecraft.getInstance().getSoundManager().play(new HeldAbilitySound(playback));
            }
        };
    }

    private void position() {
        x = playback.entity().getX();
        y = playback.entity().getEyeY();
        z = playback.entity().getZ();
    }

    @Override
    public void tick() {
        // Stops once the entity is removed or dead, is in a different level from the client, or
        // the ability no longer reports itself active for this playback.
        if (playback.entity().isRemoved() || !playback.entity().isAlive() || playback.entity().level() != Minecraft.getInstance().level || !playback.ability().active(playback)) {
            stop();
            return;
        }

        position();
    }
}
