// Stand-in for Minecraft's BlockTintSource: only the members Fenvilia uses.
package net.minecraft.client.color.block;

public class BlockTintSource {
}
