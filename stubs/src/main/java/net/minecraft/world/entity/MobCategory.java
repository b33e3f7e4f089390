// Stand-in for Minecraft's MobCategory: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class MobCategory {
}
