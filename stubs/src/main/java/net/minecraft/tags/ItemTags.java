// Stand-in for Minecraft's ItemTags: only the members Fenvilia uses.
package net.minecraft.tags;

public class ItemTags {
}
