// Stand-in for Minecraft's CustomModelData: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class CustomModelData {
}
