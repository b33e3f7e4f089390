// Stand-in for Minecraft's PlayerSkin: only the members Fenvilia uses.
package net.minecraft.world.entity.player;

public class PlayerSkin {
}
