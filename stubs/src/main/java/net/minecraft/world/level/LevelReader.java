// Stand-in for Minecraft's LevelReader: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface LevelReader extends net.minecraft.world.level.CollisionGetter, net.minecraft.world.level.SignalGetter {
}
