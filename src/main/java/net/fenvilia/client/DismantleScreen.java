/*
 * Container screen for the dismantle menu. It draws the panel, slot frames and labels, shows a
 * message chosen by the menu's status code, and offers a confirm button. Both the button and the
 * message read status, revision, required and warnings from the menu, and containerTick refreshes
 * whether the button can be clicked each tick.
 */
package net.fenvilia.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.fenvilia.power.dismantle.DismantleMenu;

public final class DismantleScreen
        extends AbstractContainerScreen<DismantleMenu> {
    private Button confirm;

    public DismantleScreen(DismantleMenu menu, Inventory inv, Component title) {
        // The panel is 216 by 246, and the inventory label sits at (28,152), just under the
        // separator line drawn at y 149.
        super(menu, inv, title, 216, 246);
        inventoryLabelX = 28;
        inventoryLabelY = 152;
    }

    @Override
    protected void init() {
        super.init();
        confirm = addRenderableWidget(Button.builder(
                Component.translatable("menu.fenvilia.dismantle.confirm"),
                b -> {
                    if (minecraft.gameMode != null) {
                        // The menu's revision is sent as the button id, which ties the click to
                        // the revision the screen currently holds. Nothing is sent when there is
                        // no game mode.
                        minecraft.gameMode.handleInventoryButtonClick(
                                menu.containerId, menu.revision());
                    }
                }).bounds(leftPos + 8, topPos + 126, 200, 20).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Confirm can be clicked only for status codes 0 and 5, and every other code disables it.
        confirm.active = menu.status() == 0
                || menu.status() == 5;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y,
                                  float partial) {
        super.extractBackground(g, x, y, partial);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight,
                0xFF141B20);
        // Header bar across the top 19 pixels, behind the title drawn at y 6.
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1,
                topPos + 19, 0xFF39464E);
        g.fill(leftPos + 8, topPos + 149, leftPos + 208, topPos + 150,
                0xFF53616B);
        for (Slot s : menu.slots) {
            int xx = leftPos + s.x;
            int yy = topPos + s.y;
            g.fill(xx - 1, yy - 1, xx + 17, yy + 17, 0xFF657078);
            g.fill(xx, yy, xx + 16, yy + 16, 0xFF273138);
        }
        g.text(font, Component.literal("\u2192"), leftPos + 62,
                topPos + 47, 0xFF9EAFB9);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        // Coordinates here are relative to the panel, unlike extractBackground, which adds leftPos
        // and topPos.
        g.text(font, title, 8, 6, 0xFFE7EEF0);
        g.text(font, Component.translatable("menu.fenvilia.dismantle.input"),
                18, 29, 0xFFB8C5CE);
        g.text(font, Component.translatable("menu.fenvilia.dismantle.returns"),
                86, 14, 0xFFB8C5CE);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0xFFB8C5CE);
        // The status code picks the translation key, so status 2 reads
        // menu.fenvilia.dismantle.status.2, with required as its argument.
        Component message = Component.translatable(
                "menu.fenvilia.dismantle.status." + menu.status(),
                menu.required());
        if (menu.warnings() != 0) {
            message = message.copy().append(" ")
                    .append(Component.translatable(
                            "menu.fenvilia.dismantle.loss"));
        }
        // Amber when there is a loss warning or the status is above 1; otherwise the neutral
        // blue-grey.
        int color = menu.warnings() != 0 || menu.status() > 1
                ? 0xFFE0BA70 : 0xFFAABDC6;
        int yy = 85;
        // The message wraps at 200 pixels, with one line every 9 pixels starting at y 85.
        for (FormattedCharSequence line : font.split(message, 200)) {
            g.text(font, line, 8, yy, color);
            yy += 9;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y,
                                   float partial) {
        super.extractRenderState(g, x, y, partial);
        extractTooltip(g, x, y);
    }
}
