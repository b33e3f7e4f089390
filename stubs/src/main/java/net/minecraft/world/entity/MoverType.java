// Stand-in for Minecraft's MoverType: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class MoverType {
}
