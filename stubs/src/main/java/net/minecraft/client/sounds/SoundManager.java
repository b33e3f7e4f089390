// Stand-in for Minecraft's SoundManager: only the members Fenvilia uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Keeps the sounds started and not yet stopped; plays nothing. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    /** Those told of each sound that starts (the game's subtitle overlay is one). */
    private final List<java.util.function.Consumer<SoundInstance>> listeners = new ArrayList<>();

    public void addListener(java.util.function.Consumer<SoundInstance> listener) {
        listeners.add(listener);
    }

    /** Starts a sound, as listeners of NeoForge's play sound event leave it (none: it does not play). */
    public void play(SoundInstance sound) {
        SoundInstance played = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.sound.PlaySoundEvent(sound)).getSound();
        if (played == null) return;
        playing.add(played);
        listeners.forEach(listener -> listener.accept(played));
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }
}
