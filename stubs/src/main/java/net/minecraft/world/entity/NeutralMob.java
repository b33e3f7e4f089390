// Stand-in for Minecraft's NeutralMob: only the members Fenvilia uses.
package net.minecraft.world.entity;

public interface NeutralMob {
}
