/*
 * Screen for the quiver menu on a 176×160 panel, drawn from flat colour fills: a framed
 * background, a bordered square behind every slot, and a thin bar under the selected slot.
 */
package net.fenvilia.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.fenvilia.weapon.QuiverMenu;

public final class QuiverScreen extends AbstractContainerScreen<QuiverMenu> {

    public QuiverScreen(QuiverMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 160);
        // Places the player inventory label at y 66 inside the panel.
        this.inventoryLabelY = 66;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF24292C);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, 0xFFBEC4C2);
        for (Slot slot : menu.slots) {
            var x = leftPos + slot.x;
            var y = topPos + slot.y;
            // The outer fill is one pixel larger on each side than the 16×16 slot, forming a
            // border.
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF505958);
            graphics.fill(x, y, x + 16, y + 16, 0xFF8A9492);
        }
        // Slot columns are 18 pixels apart starting at x 35, so selection 2 puts the 16-wide,
        // 2-high bar at leftPos + 71.
        var selectedX = leftPos + 35 + menu.selected() * 18;
        graphics.fill(selectedX, topPos + 49, selectedX + 16, topPos + 51, 0xFF286F72);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Tooltips are extracted last so they appear over the slots and items.
        extractTooltip(graphics, mouseX, mouseY);
    }
}
