// Stand-in for Minecraft's LevelLightEngine: only the members Fenvilia uses.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
