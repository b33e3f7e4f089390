// Stand-in for Minecraft's AbstractTickableSoundInstance: only the members Fenvilia uses.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
}
