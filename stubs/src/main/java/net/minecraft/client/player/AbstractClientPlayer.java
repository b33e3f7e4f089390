// Stand-in for Minecraft's AbstractClientPlayer: only the members Fenvilia uses.
package net.minecraft.client.player;

public class AbstractClientPlayer extends net.minecraft.world.entity.player.Player implements net.minecraft.client.entity.ClientAvatarEntity {
}
