// Stand-in for Minecraft's DefaultTooltipPositioner: only the members Fenvilia uses.
package net.minecraft.client.gui.screens.inventory.tooltip;

public class DefaultTooltipPositioner {
    public static final DefaultTooltipPositioner INSTANCE = new DefaultTooltipPositioner();
}
