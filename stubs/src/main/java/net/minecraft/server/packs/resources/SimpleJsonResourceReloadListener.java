// Stand-in for Minecraft's SimpleJsonResourceReloadListener: only the members Fenvilia uses.
package net.minecraft.server.packs.resources;

public class SimpleJsonResourceReloadListener<T> {
}
