// Stand-in for Minecraft's ContainerLevelAccess: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
}
