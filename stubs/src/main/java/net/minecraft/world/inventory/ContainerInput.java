// Stand-in for Minecraft's ContainerInput: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public class ContainerInput {
}
