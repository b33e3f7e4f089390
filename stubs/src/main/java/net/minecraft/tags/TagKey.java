// Stand-in for Minecraft's TagKey: only the members Fenvilia uses.
package net.minecraft.tags;

public class TagKey<T> {
}
