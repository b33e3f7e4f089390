// Stand-in for Minecraft's PackType: only the members Fenvilia uses.
package net.minecraft.server.packs;

public class PackType {
}
