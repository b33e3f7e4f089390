// Stand-in for Minecraft's ResourceKey: only the members Fenvilia uses.
package net.minecraft.resources;

public class ResourceKey<T> {
}
