// Stand-in for Minecraft's BuiltInRegistries: only the members Fenvilia uses.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
