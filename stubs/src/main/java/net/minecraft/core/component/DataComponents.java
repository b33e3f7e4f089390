// Stand-in for Minecraft's DataComponents: only the members Fenvilia uses.
package net.minecraft.core.component;

public class DataComponents {
}
