// Stand-in for Minecraft's RegistryAccess: only the members Fenvilia uses.
package net.minecraft.core;

public class RegistryAccess {
}
