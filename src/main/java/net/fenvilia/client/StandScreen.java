package net.fenvilia.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.fenvilia.power.exosuit.StandMenu;

/**
 * Exosuit stand screen: the four component rack slots in a row, each labelled with the part it
 * takes, above the player inventory.
 */
public final class StandScreen extends AbstractContainerScreen<StandMenu> {
    /**
     * Indexed in step with the menu's slot order, so both must list the parts in the same order.
     */
    private static final String[] PARTS = {"Helmet", "Chest", "Legs", "Boots"};

    /**
     * Creates the screen for an open stand menu.
     *
     * @param menu      the stand menu
     * @param inventory the player's inventory
     * @param title     the stand's name
     */
    public StandScreen(StandMenu menu, Inventory inventory, Component title) {
        // The player inventory starts at y 93, so the panel is 176x175 with its label 11 above.
        super(menu, inventory, title, 176, 175);
        inventoryLabelY = 82;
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
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF657078);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF273138);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        g.text(font, title, 8, 6, 0xFFE7EEF0);
        // The rack slots are the first four, in part order head, chest, legs, boots.
        for (int n = 0; n < PARTS.length && n < menu.slots.size(); n++) {
            Slot slot = menu.slots.get(n);
            // Label coordinates are relative to the panel, as slot positions are. The initial sits
            // 11 pixels above its slot and turns green once the slot holds an item.
            g.text(font, Component.literal(PARTS[n].substring(0, 1)), slot.x + 5, slot.y - 11,
                    slot.hasItem() ? 0xFF78D69C : 0xFF9EAFB9);
        }
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB8C5CE);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractRenderState(g, x, y, partial);
        // The tooltip goes after the rest so it is drawn above the slots and labels.
        extractTooltip(g, x, y);
    }
}
