// Stand-in for Minecraft's UUIDUtil: only the members Fenvilia uses.
package net.minecraft.core;

public class UUIDUtil {
}
