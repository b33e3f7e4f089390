// Stand-in for Minecraft's SimpleContainerData: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public class SimpleContainerData implements net.minecraft.world.inventory.ContainerData {
}
