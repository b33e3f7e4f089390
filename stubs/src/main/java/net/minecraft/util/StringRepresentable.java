// Stand-in for Minecraft's StringRepresentable: only the members Fenvilia uses.
package net.minecraft.util;

public interface StringRepresentable {
}
