// Stand-in for Palladium's UiLayout: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.layout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.threetag.palladium.client.gui.ui.UiHost;
import net.threetag.palladium.logic.context.DataContext;

/** The arrangement of a power screen: its size, background and widgets, centred on the screen. */
public abstract class UiLayout {
    public abstract UiLayoutSerializer<?> getSerializer();

    public abstract int getWidth();

    public abstract int getHeight();

    /** The width used on a screen of the available width; the full width when it fits. */
    public int resolveWidth(int available) {
        return Math.min(getWidth(), available);
    }

    public int resolveHeight(int available) {
        return Math.min(getHeight(), available);
    }

    /** Left edge that centres the resolved width on the screen. */
    public int getX(int screenWidth, int width) {
        return (screenWidth - width) / 2;
    }

    public int getY(int screenHeight, int height) {
        return (screenHeight - height) / 2;
    }

    public void renderBackground(GuiGraphicsExtractor graphics, DataContext context, int x, int y, int width, int height) {
    }

    public void addWidgets(UiHost screen, int x, int y, int width, int height, WidgetConsumer consumer) {
    }

    /** Takes the widgets a layout adds. */
    @FunctionalInterface
    public interface WidgetConsumer {
        void accept(AbstractWidget widget);
    }
}
