// Stand-in for Minecraft's TooltipProvider: only the members Fenvilia uses.
package net.minecraft.world.item.component;

/**
 * Empty here; Minecraft's declares the method that adds the tooltip lines.
 */
public interface TooltipProvider {
}
