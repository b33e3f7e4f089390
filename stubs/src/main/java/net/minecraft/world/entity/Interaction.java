// Stand-in for Minecraft's Interaction: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Interaction extends net.minecraft.world.entity.Entity {
}
