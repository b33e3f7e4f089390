// Stand-in for Minecraft's ServerExplosion: only the members Fenvilia uses.
package net.minecraft.world.level;

public class ServerExplosion implements net.minecraft.world.level.Explosion {
}
