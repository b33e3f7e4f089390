// Stand-in for Minecraft's SoundEvents: only the members Fenvilia uses.
package net.minecraft.sounds;

public class SoundEvents {
}
