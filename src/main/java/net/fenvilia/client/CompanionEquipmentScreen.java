/*
 * Draws the companion equipment menu as flat filled rectangles, with a framed square behind each
 * menu slot and a preview of the menu's companion that follows the mouse, then draws tooltips on
 * top.
 */
package net.fenvilia.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.fenvilia.entity.CompanionEquipmentMenu;

public final class CompanionEquipmentScreen
        extends AbstractContainerScreen<CompanionEquipmentMenu> {
    public CompanionEquipmentScreen(CompanionEquipmentMenu menu,
                                    Inventory inv, Component title) {
        // The panel is 176 by 274 pixels, and the inventory label is moved down to y 180 so it
        // sits below the equipment area.
        super(menu, inv, title, 176, 274);
        inventoryLabelY = 180;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX,
                                  int mouseY, float partial) {
        super.extractBackground(gui, mouseX, mouseY, partial);
        // A dark fill followed by a lighter fill inset by one pixel leaves a one-pixel border.
        gui.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight,
                0xFF303030);
        gui.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1,
                topPos + imageHeight - 1, 0xFFC6C6C6);
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            // The darker 18-pixel square is drawn first, so it shows only as a one-pixel frame
            // around the lighter 16-pixel slot square.
            gui.fill(x - 1, y - 1, x + 17, y + 17, 0xFF555555);
            gui.fill(x, y, x + 16, y + 16, 0xFF999999);
        }
        gui.text(font, Component.translatable("container.inventory"),
                leftPos + 8, topPos + 90, 0xFF404040, false);
        gui.text(font,
                Component.translatable("gui.fenvilia.companion_hands"),
                leftPos + 134, topPos + 60, 0xFF404040, false);
        // The companion is drawn in the box from (34,17) to (120,85), relative to the panel, at
        // scale 30, turned toward the mouse.
        InventoryScreen.extractEntityInInventoryFollowsMouse(gui,
                leftPos + 34, topPos + 17, leftPos + 120, topPos + 85, 30,
                0.0625f, mouseX, mouseY, menu.companion);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX,
                                   int mouseY, float partial) {
        super.extractRenderState(gui, mouseX, mouseY, partial);
        // Tooltips are extracted after the rest of the screen so they draw over the slots and
        // items.
        extractTooltip(gui, mouseX, mouseY);
    }
}
