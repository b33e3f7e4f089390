// Stand-in for Minecraft's SoundInstance: only the members Fenvilia uses.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
