// Stand-in for Minecraft's HolderSet: only the members Fenvilia uses.
package net.minecraft.core;

public class HolderSet {
}
