/*
 * Draws the armour-station storage screen: flat background fills, an 18-pixel frame around every
 * menu slot, the title, the model name of the stored suit, and four column labels over the part
 * slots.
 */
package net.fenvilia.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.fenvilia.power.exosuit.DressingMenu;
import net.fenvilia.power.exosuit.SuitModels;
import net.fenvilia.power.exosuit.SuitParts;

public final class DressingScreen extends UIScaling<DressingMenu> {
	public DressingScreen(DressingMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 284, 214); inventoryLabelX = 61; inventoryLabelY = 118;
	}
	/**
	 * Checks slots 0 to 3 in order and names the model of the first item that carries suit data;
	 * it falls back to "Suit storage" when none does.
	 */
	private String storedModel() {
		for (int i = 0; i < 4; i++) {
			var data = menu.getSlot(i).getItem().get(SuitParts.DATA.get()); if (data != null) return SuitModels.name(data.model());
		}
		return "Suit storage";
	}
	protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		guiGraphics.text(font, title, 10, 7, 0xFFE6EBEE);
		guiGraphics.text(font, Component.literal(storedModel()), 14, 28, 0xFFB1D4DF);
		String[] labels = {"Helmet", "Chest", "Legs", "Boots"};
		// Centres each label on x = 60 + 44i, so "Chest" is centred at 104.
		for (int i = 0; i < labels.length; i++) guiGraphics.text(font, Component.literal(labels[i]), 60 + i * 44 - font.width(labels[i]) / 2, 43, 0xFFC9D0D4);
		guiGraphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFC9D0D4);
	}
	@Override protected void extractCanvasBackground(GuiGraphicsExtractor guiGraphics) {
		guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF192128);
		guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 20, 0xFF39444C);
		guiGraphics.fill(leftPos + 8, topPos + 24, leftPos + 276, topPos + 119, 0xFF10191E);
		for (Slot slot : menu.slots) {
			// The frame extends one pixel beyond each 16-pixel slot on every side before the inner
			// fill is drawn.
			guiGraphics.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, 0xFF68737A);
			guiGraphics.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0xFF2B343B);
		}
	}
}
