// Stand-in for Minecraft's TriState: only the members Fenvilia uses.
package net.minecraft.util;

public enum TriState {
    TRUE, DEFAULT, FALSE;
}
