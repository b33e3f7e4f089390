// Stand-in for Minecraft's PackType: only the members Fenvilia uses.
package net.minecraft.server.packs;

/** What a pack holds: client resources or server data. */
public enum PackType {
    CLIENT_RESOURCES, SERVER_DATA
}
