// Stand-in for Minecraft's Equippable: only the members Fenvilia uses.
package net.minecraft.world.item.equipment;

public class Equippable {
}
