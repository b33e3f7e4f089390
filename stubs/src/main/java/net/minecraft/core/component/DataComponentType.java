// Stand-in for Minecraft's DataComponentType: only the members Fenvilia uses.
package net.minecraft.core.component;

public class DataComponentType<T> {
}
