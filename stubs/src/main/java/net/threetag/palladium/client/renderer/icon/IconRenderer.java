// Stand-in for Palladium's IconRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.threetag.palladium.icon.Icon;
import net.threetag.palladium.logic.context.DataContext;

/** Draws icons into the GUI; the stand-in draws nothing. */
public class IconRenderer {
    public static void drawIcon(Icon icon, Minecraft minecraft, GuiGraphicsExtractor graphics, DataContext context, int x, int y,
                                int width, int height, float alpha) {
    }
}
