// Stand-in for Minecraft's Registries: only the members Fenvilia uses.
package net.minecraft.core.registries;

public class Registries {
}
