// Stand-in for Minecraft's PotionContents: only the members Fenvilia uses.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
