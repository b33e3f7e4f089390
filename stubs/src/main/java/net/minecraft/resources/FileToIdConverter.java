// Stand-in for Minecraft's FileToIdConverter: only the members Fenvilia uses.
package net.minecraft.resources;

public class FileToIdConverter {
}
