// Stand-in for Minecraft's PlayerModelType: only the members Fenvilia uses.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
