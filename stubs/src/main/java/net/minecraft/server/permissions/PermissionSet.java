// Stand-in for Minecraft's PermissionSet: only the members Fenvilia uses.
package net.minecraft.server.permissions;

public class PermissionSet {
}
