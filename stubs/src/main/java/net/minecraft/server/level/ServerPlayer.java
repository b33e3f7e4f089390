// Stand-in for Minecraft's ServerPlayer: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
