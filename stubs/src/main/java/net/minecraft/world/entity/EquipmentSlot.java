// Stand-in for Minecraft's EquipmentSlot: only the members Fenvilia uses.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    ;
}
