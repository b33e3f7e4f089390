// Stand-in for Minecraft's ResourceManagerReloadListener: only the members Fenvilia uses.
package net.minecraft.server.packs.resources;

public class ResourceManagerReloadListener {
}
