// Stand-in for Minecraft's MobCategory: only the members Fenvilia uses.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC
}
