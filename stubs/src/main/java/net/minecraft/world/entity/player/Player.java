// Stand-in for Minecraft's Player: only the members Fenvilia uses.
package net.minecraft.world.entity.player;

public class Player extends net.minecraft.world.entity.Avatar {
}
