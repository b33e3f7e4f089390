// Stand-in for Minecraft's PackSource: only the members Fenvilia uses.
package net.minecraft.server.packs.repository;

public class PackSource {
}
