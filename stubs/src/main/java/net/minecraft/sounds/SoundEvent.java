// Stand-in for Minecraft's SoundEvent: only the members Fenvilia uses.
package net.minecraft.sounds;

public class SoundEvent {
}
