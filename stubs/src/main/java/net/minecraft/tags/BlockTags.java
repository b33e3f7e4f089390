// Stand-in for Minecraft's BlockTags: only the members Fenvilia uses.
package net.minecraft.tags;

public class BlockTags {
}
