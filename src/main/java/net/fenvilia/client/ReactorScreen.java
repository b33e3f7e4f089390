package net.fenvilia.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.fenvilia.power.exosuit.ReactorMenu;
import net.fenvilia.power.exosuit.RfUnits;

/**
 * Arc reactor screen: the fuel (or core) slot, the stored energy against the capacity, the fuel
 * left in the burning nugget and the charge rate, all read from the menu's synced data.
 */
public final class ReactorScreen extends AbstractContainerScreen<ReactorMenu> {
    private static final int BAR_X = 48;
    private static final int BAR_WIDTH = 120;

    /**
     * Creates the screen for an open reactor menu.
     *
     * @param menu      the reactor menu
     * @param inventory the player's inventory
     * @param title     the reactor item's name
     */
    public ReactorScreen(ReactorMenu menu, Inventory inventory, Component title) {
        // The player inventory starts at y 127, so the panel is 176x209 with its label 11 above.
        super(menu, inventory, title, 176, 209);
        inventoryLabelY = 116;
    }

    /**
     * Fraction of a bar to fill, 0 to 1; a non-positive maximum gives an empty bar.
     */
    static float fraction(long value, long maximum) {
        // A maximum of zero or less would divide by zero. The clamp keeps an overfull or negative
        // value inside the bar.
        return maximum <= 0 ? 0F : Math.clamp((float) value / maximum, 0F, 1F);
    }

    /** Formats a stored amount, kept in hundredths of RF, as whole RF with grouping. */
    static String rf(long hundredths) {
        // Integer division drops any fraction of an RF, so a partial RF is never rounded up.
        return String.format(Locale.ROOT, "%,d", hundredths / RfUnits.SCALE);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractBackground(g, x, y, partial);
        // Drawn after the default background, so these fills lie on top of it.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF141B20);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 19, 0xFF39464E);
        for (Slot s : menu.slots) {
            int sx = leftPos + s.x;
            int sy = topPos + s.y;
            // An 18x18 border one pixel wide around each 16x16 slot.
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF657078);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF273138);
        }
        // The bar sits under the energy label at y 24; the fuel bar at 76 sits under the fuel
        // label at 64.
        bar(g, 36, fraction(menu.energy(), menu.capacity()), 0xFF5FD3F0);
        // A permanent core burns no fuel, so it has no fuel bar.
        if (!menu.permanentCore()) {
            bar(g, 76, fraction(menu.fuel(), menu.spec().fuelValue()), 0xFFE0BA70);
        }
    }

    private void bar(GuiGraphicsExtractor g, int y, float fill, int color) {
        int left = leftPos + BAR_X;
        int top = topPos + y;
        g.fill(left - 1, top - 1, left + BAR_WIDTH + 1, top + 9, 0xFF657078);
        g.fill(left, top, left + BAR_WIDTH, top + 8, 0xFF273138);
        // The filled width is rounded to whole pixels. A fill of 0.5 covers 60 of the 120.
        g.fill(left, top, left + Math.round(BAR_WIDTH * fill), top + 8, color);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        g.text(font, title, 8, 6, 0xFFE7EEF0);
        g.text(font, Component.literal("Energy " + rf(menu.energy()) + " / " + rf(menu.capacity()) + " RF"),
                8, 24, 0xFFB8C5CE);
        g.text(font, Component.literal("Charge " + rf(menu.rate()) + " RF/t"), 8, 48, 0xFFB8C5CE);
        // x 48 lines the fuel text up with the bars at BAR_X.
        g.text(font, Component.literal(menu.permanentCore() ? "Core" : "Fuel " + rf(menu.fuel()) + " RF"),
                48, 64, 0xFFB8C5CE);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB8C5CE);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractRenderState(g, x, y, partial);
        // The tooltip goes after the rest so it is drawn above the slots and labels.
        extractTooltip(g, x, y);
    }
}
