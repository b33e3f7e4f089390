// Stand-in for Minecraft's LightLayer: only the members Fenvilia uses.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK;
}
