// Stand-in for Minecraft's ContainerHelper: only the members Fenvilia uses.
package net.minecraft.world;

public class ContainerHelper {
}
