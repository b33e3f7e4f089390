/*
 * Extends Palladium's default power layout with side columns: a 120-unit left column when radar is
 * set and a fixed 56-unit right column. The inner power view stays at 256x196, and addWidgets
 * shifts and narrows the area it passes to the parent so that the view sits between the columns.
 * The codec reads three optional settings with defaults, and the layout keeps its own copies of
 * them for the codec's getters.
 */
package net.fenvilia.client.power;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.event.RegisterUiLayoutTypesEvent;
import net.threetag.palladium.client.gui.ui.UiHost;
import net.threetag.palladium.client.gui.ui.background.RepeatingTextureBackground;
import net.threetag.palladium.client.gui.ui.background.UiBackground;
import net.threetag.palladium.client.gui.ui.layout.DefaultPowerLayout;
import net.threetag.palladium.client.gui.ui.layout.UiLayout;
import net.threetag.palladium.client.gui.ui.layout.UiLayoutSerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;

public final class PowerDetailsLayout extends DefaultPowerLayout
{
    /**
     * Every key is optional, so an empty object decodes to a red wool background, TREE display and
     * no radar.
     */
    public static final MapCodec<PowerDetailsLayout> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(UiBackground.Codecs.CODEC.optionalFieldOf("background", RepeatingTextureBackground.RED_WOOL)
                            .forGetter(l -> l.treeBackground),
                    DisplayType.CODEC.optionalFieldOf("display_type", DisplayType.TREE)
                            .forGetter(l -> l.display),
                    Codec.BOOL.optionalFieldOf("radar", false).forGetter(l -> l.radar))
                    .apply(i, PowerDetailsLayout::new));
    private static final UiLayoutSerializer<PowerDetailsLayout> SERIALIZER = new UiLayoutSerializer<>()
    {
        @Override
        public MapCodec<PowerDetailsLayout> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<UiLayout, PowerDetailsLayout> b, HolderLookup.Provider p)
        {
            b.addOptional("background", SettingType.simple("UI background"), "Skilltree background configuration.");
            b.addOptional("display_type", SettingType.simple("String"), "Native power layout display type.");
            b.addOptional("radar", SettingType.simple("Boolean"), "Display the power radar diagram.");
            b.setDescription("Fenvilia power tree with reserved radar and attachment point counters.");
        }
    };
    /**
     * These copies are what the codec's forGetter calls read back when encoding.
     */
    private final UiBackground treeBackground;
    private final DisplayType display;
    private final boolean radar;

    public PowerDetailsLayout(UiBackground background, DisplayType display, boolean radar)
    {
        // Passes the fixed inner size to the parent, which does not include the side columns.
        super(256, 196, background, display);
        this.treeBackground = background;
        this.display = display;
        this.radar = radar;
    }

    public static void register(RegisterUiLayoutTypesEvent event)
    {
        event.register(Identifier.parse("fenvilia:power/details"), SERIALIZER);
    }

    @Override public UiLayoutSerializer<?> getSerializer() { return SERIALIZER; }
    /**
     * With the radar, the width is 256 + 120 + 56 = 432, and without it 256 + 0 + 56 = 312.
     */
    @Override public int getWidth() { return 256 + leftWidth() + rightWidth(); }
    /**
     * Leaves a 16-unit margin and clamps to [100, getWidth()], so 300 available gives 284 without
     * the radar.
     */
    @Override public int resolveWidth(int available) { return Math.min(getWidth(), Math.max(100, available - 16)); }
    /**
     * The height never exceeds the inner 196 and never drops below 100.
     */
    @Override public int resolveHeight(int available) { return Math.min(196, Math.max(100, available - 64)); }

    public int leftWidth() { return radar ? 120 : 0; }
    public int rightWidth() { return 56; }
    public boolean hasRadar() { return radar; }

    @Override
    public void addWidgets(UiHost screen, int x, int y, int width, int height, WidgetConsumer consumer)
    {
        // With the radar and a 432-unit width, the parent receives x + 120 and a width of 256,
        // which leaves both columns free of its widgets.
        super.addWidgets(screen, x + leftWidth(), y, width - leftWidth() - rightWidth(), height, consumer);
    }
}
