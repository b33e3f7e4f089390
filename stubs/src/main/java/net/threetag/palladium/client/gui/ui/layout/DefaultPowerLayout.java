// Stand-in for Palladium's DefaultPowerLayout: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.layout;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.threetag.palladium.client.gui.ui.UiHost;
import net.threetag.palladium.client.gui.ui.background.UiBackground;

/** The power screen's own layout: the power's abilities as a tree or a list over a background. */
public class DefaultPowerLayout extends UiLayout {
    private final int width;
    private final int height;
    private final UiBackground background;
    private final DisplayType displayType;

    public DefaultPowerLayout(int width, int height, UiBackground background, DisplayType displayType) {
        this.width = width;
        this.height = height;
        this.background = background;
        this.displayType = displayType;
    }

    @Override
    public UiLayoutSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void addWidgets(UiHost screen, int x, int y, int width, int height, WidgetConsumer consumer) {
    }

    /** How the abilities are arranged. */
    public enum DisplayType {
        TREE, LIST;

        public static final Codec<DisplayType> CODEC = Codec.STRING.comapFlatMap(name -> {
            for (DisplayType type : values()) if (type.name().equalsIgnoreCase(name)) return DataResult.success(type);
            return DataResult.error(() -> "Unknown display type: " + name);
        }, type -> type.name().toLowerCase(java.util.Locale.ROOT));
    }
}
