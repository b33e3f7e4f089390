// Stand-in for NeoForge's PlaySoundEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
