/*
 * Decorates first-party power screens during the background render pass. render only proceeds for
 * a PowerUiScreen that uses a PowerDetailsLayout and shows a power in the "fenvilia" namespace; it
 * then finds the matching special-power registry entry and passes work to drawRadar for the stat
 * hexagon and to counter for the point readouts. Radar shapes come from RadarGeometry and are
 * cached per special power in a weak map. Two static fields hold the last power id looked up and
 * its entry across frames. Every position is derived from the layout's resolved box on each frame.
 */
package net.fenvilia.client.power;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.client.gui.screen.power.PowerUiScreen;
import net.threetag.palladium.client.renderer.icon.IconRenderer;
import net.threetag.palladium.icon.Icon;
import net.threetag.palladium.icon.TexturedIcon;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerInstance;

/** Client-only decoration for first-party power screens. */
public final class PowerScreenDetails {
    /**
     * Texture for the genetic point counter; it goes through the Identifier overload of counter,
     * which wraps it in a TexturedIcon.
     */
    private static final Identifier GENETIC_ICON = Identifier.parse("fenvilia:textures/mob_effect/genetic_destabilizer.png");
    /**
     * Keys are held weakly, so a radar can be dropped once its special power is no longer
     * reachable; lookups rely on the entry's equals and hashCode.
     */
    private static final Map<RegistryEntries.SpecialPower, Radar> RADARS = new WeakHashMap<>();
    /**
     * Id of the power resolved last; with cachedPower it avoids the linear registry scan on every
     * frame while the same power stays selected. A matching id with a null cachedPower means the
     * power has no special-power entry, and that miss is cached as well.
     */
    private static Identifier cachedPowerId;
    private static RegistryEntries.SpecialPower cachedPower;

    private PowerScreenDetails() {
    }

    /** Draws the selected power's stat radar and its skill and genetic point counters. */
    public static void render(ScreenEvent.Render.Background event) {
        if (!(event.getScreen() instanceof PowerUiScreen screen) || !(screen.getLayout() instanceof PowerDetailsLayout layout)) return;
        LocalPlayer player = Minecraft.getInstance().player;
        PowerInstance instance = screen.getPowerInstance();
        if (player == null || instance == null) return;
        ResourceKey<Power> key = instance.getPower().getKey();
        // Only powers in the "fenvilia" namespace are decorated, so powers from other mods get no
        // radar or counters.
        if (key == null || !key.identifier().getNamespace().equals("fenvilia")) return;
        Identifier id = key.identifier();
        // The layout resolves its size from the screen size first, and getX and getY then place
        // that box, so width and height have to be computed before x and y.
        int width = layout.resolveWidth(screen.width), height = layout.resolveHeight(screen.height);
        int x = layout.getX(screen.width, width), y = layout.getY(screen.height, height);
        GuiGraphicsExtractor gui = event.getGuiGraphics();
        if (!id.equals(cachedPowerId)) {
            cachedPowerId = id;
            // Linear scan for the entry whose power string equals the full id, such as
            // "fenvilia:misc/combat_specialist"; the first match wins, and no match gives null.
            cachedPower = FenviliaRegistries.SPECIAL_POWERS.entries().values().stream()
                    .filter(power -> power.power().equals(id.toString()))
                    .findFirst()
                    .orElse(null);
        }
        RegistryEntries.SpecialPower power = cachedPower;

        // The scale fits the 132-unit-tall radar into the box below the 20 px offset. For a height
        // of 100, (100 - 24) / 132 is about 0.58; tall boxes are capped at 1.
        if (layout.hasRadar() && power != null) drawRadar(gui, power, x, y + 20, Math.min(1.0F, (height - 24) / 132.0F));

        int right = x + width - layout.rightWidth();
        int top = y + 24;
        // A blank attachment name falls through to the two hard-coded power paths; a power that
        // matches none of the three branches shows no skill counter.
        if (power != null && !power.skillpointsAttachment().isBlank()) {
            String attachment = power.skillpointsAttachment();
            counter(gui, instance.getPower().value().getIcon(), PlayerAttachments.get(player, attachment), right, top, "gui.fenvilia.skillpoints", event);
        } else if (id.getPath().equals("misc/combat_specialist")) {
            counter(gui, Identifier.parse("minecraft:textures/item/iron_sword.png"), PlayerAttachments.get(player, "fenvilia:combat_specialist/skillpoints"), right, top, "gui.fenvilia.skillpoints", event);
        } else if (id.getPath().equals("base_abilities")) {
            counter(gui, Identifier.parse("minecraft:textures/mob_effect/strength.png"), PlayerAttachments.get(player, "fenvilia:base_abilities/skillpoints"), right, top, "gui.fenvilia.skillpoints", event);
        }

        // Genetic points are read whatever power is shown and are drawn 46 px below the skill
        // counter; a count of zero hides this counter.
        int genetic = PlayerAttachments.get(player, "fenvilia:genetic/points");
        if (genetic != 0) counter(gui, GENETIC_ICON, genetic, right, top + 46, "gui.fenvilia.genetic_points", event);
    }

    /**
     * Turns an RGB hex string into an opaque ARGB int, so "#FF8800" becomes 0xFFFF8800. Any parse
     * failure, such as text that is not hex, gives opaque white.
     */
    private static int parseColor(String color) {
        try {
            return 0xFF000000 | Integer.parseInt(color.replace("#", ""), 16);
        } catch (RuntimeException ignored) {
            return 0xFFFFFFFF;
        }
    }

    private static void counter(GuiGraphicsExtractor gui, Identifier icon, int amount, int x, int y, String title, ScreenEvent.Render event) {
        counter(gui, new TexturedIcon(icon), amount, x, y, title, event);
    }

    /**
     * Draws a 30×30 icon 13 px right of x, then centres the amount on x + 28 and shrinks it to at
     * most 48 px wide; a 60 px wide number gets scale 0.8. Hovering the 56×32 area starting at (x,
     * y) shows the translated title followed by the amount as a tooltip.
     */
    private static void counter(GuiGraphicsExtractor gui, Icon icon, int amount, int x, int y, String title, ScreenEvent.Render event) {
        Minecraft minecraft = Minecraft.getInstance();
        IconRenderer.drawIcon(icon, minecraft, gui, DataContext.forEntity(minecraft.player), x + 13, y, 30, 30, 1.0F);
        Font font = Minecraft.getInstance().font;
        String text = Integer.toString(amount);
        // Math.max(1, ...) keeps the division defined when the text has zero width.
        float scale = Math.min(1.0F, 48.0F / Math.max(1, font.width(text)));
        gui.pose().pushMatrix();
        gui.pose().translate(x + 28, y + 12);
        gui.pose().scale(scale, scale);
        gui.text(font, text, -font.width(text) / 2, 0, 0xFFFFFFFF);
        gui.pose().popMatrix();
        if (event.getMouseX() >= x && event.getMouseX() < x + 56 && event.getMouseY() >= y && event.getMouseY() < y + 32) {
            gui.setTooltipForNextFrame(Component.translatable(title).append(": " + amount), event.getMouseX(), event.getMouseY());
        }
    }

    /**
     * Everything is drawn in radar space centred on (60, 63), then translated and scaled as one
     * unit; the push and the matching pop keep that transform out of later drawing.
     */
    private static void drawRadar(GuiGraphicsExtractor gui, RegistryEntries.SpecialPower power, int x, int y, float scale) {
        Radar radar = RADARS.computeIfAbsent(power, Radar::new);

        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(scale, scale);
        draw(gui, RadarGeometry.GRID, 0xFF555555);
        draw(gui, RadarGeometry.BORDER, 0xFFAAAAAA);
        // Same colour with alpha 0x4D, about 30 percent, so the grid stays visible through the
        // filled area.
        draw(gui, radar.fill, (radar.color & 0x00FFFFFF) | 0x4D000000);
        draw(gui, radar.outline, radar.color);
        // Each stat vertex is marked with a 2×2 square centred on it.
        for (RadarGeometry.Point p : radar.points) gui.fill(p.x() - 1, p.y() - 1, p.x() + 1, p.y() + 1, radar.color);
        Font font = Minecraft.getInstance().font;
        // Labels follow RadarGeometry.AXES order, so index i names axis i and reads its stat; xs
        // and ys are anchor points placed around the hexagon.
        String[] names = {"PWR", "DEF", "MOB", "SPC", "VRS", "RNG"};
        int[] xs = {60, 72, 72, 60, 48, 48};
        int[] ys = {12, 41, 76, 108, 76, 41};
        for (int i = 0; i < names.length; i++) {
            String label = names[i] + " " + power.stat(RadarGeometry.AXES.get(i));
            // Top and bottom labels are centred on their anchor, the two right-hand labels start
            // at it, and the two left-hand labels end at it so they stay clear of the hexagon.
            int labelX = switch (i) {
                case 0 -> xs[i] - font.width(label) / 2;
                case 1, 2 -> xs[i];
                case 3 -> xs[i] - font.width(label) / 2;
                default -> xs[i] - font.width(label);
            };
            gui.text(font, label, labelX, ys[i], 0xFFFFFFFF);
        }
        FenviliaRegistries.POWER_CATEGORIES.byId(power.powerCategory()).ifPresent(category -> {
            String prefix = "Type: ";
            String label = prefix + category.name();
            // The "Type: " line is centred at (60, 120) and scaled down to fit 112 units; the
            // category name is drawn in a separate colour after the prefix.
            float labelScale = Math.min(1.0F, 112.0F / Math.max(1, font.width(label)));
            gui.pose().pushMatrix();
            gui.pose().translate(60.0F, 120.0F);
            gui.pose().scale(labelScale, labelScale);
            int labelX = -font.width(label) / 2;
            gui.text(font, prefix, labelX, 0, 0xFFFFFFFF);
            gui.text(font, category.name(), labelX + font.width(prefix), 0, 0xFFFF55FF);
            gui.pose().popMatrix();
        });
        gui.pose().popMatrix();
    }

    private static void draw(GuiGraphicsExtractor gui, List<RadarGeometry.Span> spans, int color) {
        for (RadarGeometry.Span span : spans) gui.fill(span.x(), span.y(), span.x() + span.width(), span.y() + span.height(), color);
    }

    /**
     * Precomputed shapes and colour for one special power, built once by drawRadar and reused on
     * every frame.
     */
    private record Radar(List<RadarGeometry.Span> fill, List<RadarGeometry.Span> outline, List<RadarGeometry.Point> points, int color) {
        Radar(RegistryEntries.SpecialPower power) {
            this(RadarGeometry.fill(RadarGeometry.points(power.stats())), RadarGeometry.outline(RadarGeometry.points(power.stats()), 2), RadarGeometry.points(power.stats()), parseColor(power.color()));
        }
    }
}
