// Stand-in for Minecraft's SoundType: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class SoundType {
}
