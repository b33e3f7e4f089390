// Stand-in for Minecraft's BannerPatternLayers: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

/** The pattern layers of a banner, shown in the item's tooltip. */
public final class BannerPatternLayers implements net.minecraft.world.item.component.TooltipProvider {
}
