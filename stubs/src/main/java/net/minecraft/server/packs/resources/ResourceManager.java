// Stand-in for Minecraft's ResourceManager: only the members Fenvilia uses.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
