// Stand-in for Minecraft's Input: only the members Fenvilia uses.
package net.minecraft.world.entity.player;

public class Input {
}
