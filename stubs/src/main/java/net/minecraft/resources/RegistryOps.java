// Stand-in for Minecraft's RegistryOps: only the members Fenvilia uses.
package net.minecraft.resources;

public class RegistryOps<T> {
}
