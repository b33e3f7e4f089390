package net.fenvilia.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.fenvilia.cybernetics.EquipmentBayMenu;

/**
 * Screen of a forearm equipment bay: the bay's single stored item above the player inventory,
 * titled with the arm it belongs to.
 */
public final class EquipmentBayScreen extends AbstractContainerScreen<EquipmentBayMenu> {

    /**
     * Creates the screen for an open bay menu.
     *
     * @param menu      the bay menu
     * @param inventory the player's inventory
     * @param title     the menu title
     */
    public EquipmentBayScreen(EquipmentBayMenu menu, Inventory inventory, Component title) {
        // The player inventory starts at y 72, so the panel is 176x154 with its label 11 above.
        super(menu, inventory, title, 176, 154);
        // The label sits at 72 - 11 = 61.
        inventoryLabelY = 61;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractBackground(g, x, y, partial);
        // The panel is filled first, then a title strip is drawn inset by one pixel, running from
        // y 1 to 19.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF141B20);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 19, 0xFF39464E);
        for (Slot s : menu.slots) {
            int sx = leftPos + s.x;
            int sy = topPos + s.y;
            // An 18x18 border is drawn first, and the 16x16 item square over it leaves a one-pixel
            // frame.
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF657078);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF273138);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        g.text(font, title, 8, 6, 0xFFE7EEF0);
        // The menu's side is "right" or "left".
        g.text(font, Component.literal(("right".equals(menu.side) ? "Right" : "Left") + " arm bay"),
                8, 33, 0xFFB8C5CE);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB8C5CE);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractRenderState(g, x, y, partial);
        // The tooltip is drawn after the screen so it lies over the slots.
        extractTooltip(g, x, y);
    }
}
