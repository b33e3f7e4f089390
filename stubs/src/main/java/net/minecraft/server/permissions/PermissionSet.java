// Stand-in for Minecraft's PermissionSet: only the members Fenvilia uses.
package net.minecraft.server.permissions;

/** The operator level a command source holds (0 = none, 4 = all). */
public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(4);
}
