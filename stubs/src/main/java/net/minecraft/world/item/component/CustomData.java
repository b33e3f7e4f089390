// Stand-in for Minecraft's CustomData: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class CustomData {
}
