// Stand-in for Minecraft's SoundSource: only the members Fenvilia uses.
package net.minecraft.sounds;

public class SoundSource {
}
