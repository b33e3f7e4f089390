// Stand-in for Minecraft's PotDecorations: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

/** The sherds on the sides of a decorated pot, shown in the item's tooltip. */
public final class PotDecorations implements net.minecraft.world.item.component.TooltipProvider {
}
