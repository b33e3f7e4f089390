/*
 * Renders the cybernetic station container screen. It draws a flat-color background with a body
 * silhouette, frames for each body slot and the player inventory, and labels for stability, the
 * selected slot, build progress and the selected cybernetic's cost, name and description. Its
 * three buttons send numeric ids to the server through the game mode, and the build/remove buttons
 * are enabled or disabled from menu state on every frame.
 */
package net.fenvilia.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.fenvilia.cybernetics.StationMenu;
import net.fenvilia.registry.RegistryEntries;

/** Screen for the cybernetic station. */
public final class StationScreen extends AbstractContainerScreen<StationMenu> {
    /**
     * Kept as fields so extractRenderState can toggle their active state each frame; the exit
     * button needs no such updates.
     */
    private Button build, remove;

    public StationScreen(StationMenu menu, Inventory inventory, Component title) {
        // The image is 320 by 236 GUI pixels; leftPos and topPos are derived from this size by the
        // superclass.
        super(menu, inventory, title, 320, 236);
    }

    @Override protected void init() {
        super.init();
        // Ids 100 (build), 101 (remove) and 102 (exit) are passed to the menu as inventory button
        // clicks.
        build = addRenderableWidget(Button.builder(Component.translatable("gui.fenvilia.station.build"),
                b -> send(100)).bounds(leftPos + 8, topPos + 130, 80, 20).build());
        remove = addRenderableWidget(Button.builder(Component.translatable("gui.fenvilia.station.remove"),
                b -> send(101)).bounds(leftPos + 94, topPos + 130, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.fenvilia.station.exit"),
                b -> send(102)).bounds(leftPos + 232, topPos + 130, 80, 20).build());
    }

    /**
     * Clicks are dropped while no game mode exists.
     */
    private void send(int id) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }

    @Override public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(gui, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;
        gui.fill(x, y, x + imageWidth, y + imageHeight, 0xFF151C20);
        gui.fill(x + 1, y + 1, x + imageWidth - 1, y + 18, 0xFF253941);
        gui.fill(x + 147, y + 24, x + 171, y + 43, 0xFF33434A); // head
        gui.fill(x + 139, y + 44, x + 179, y + 85, 0xFF33434A); // body torso
        gui.fill(x + 113, y + 44, x + 137, y + 84, 0xFF33434A); // arms
        gui.fill(x + 181, y + 44, x + 205, y + 84, 0xFF33434A);
        gui.fill(x + 137, y + 86, x + 155, y + 129, 0xFF33434A); // legs
        gui.fill(x + 163, y + 86, x + 181, y + 129, 0xFF33434A);
        gui.text(font, Component.literal("Chips"), x + 8, y + 19, 0xFFAEBDC3);
        gui.text(font, Component.literal("AI"), x + 64, y + 19, 0xFFAEBDC3);
        for (int i = 0; i < menu.bodySlots.size(); i++) {
            RegistryEntries.CyberneticSlot slot = menu.bodySlots.get(i);
            int sx = x + slot.guiX(), sy = y + slot.guiY();
            // The selected body slot gets a cyan frame, and installed slots get a lighter fill
            // than empty ones.
            gui.fill(sx - 1, sy - 1, sx + 17, sy + 17, i == menu.selected() ? 0xFF6ED9E8 : 0xFF536268);
            gui.fill(sx, sy, sx + 16, sy + 16, menu.installed(i) ? 0xFF293F43 : 0xFF0E1417);
        }
        // Four rows of nine slots; row 3 is pushed down an extra 4 px, so for example column 0 of
        // row 3 sits at y + 154 + 54 + 4 = y + 212.
        for (int row = 0; row < 4; row++) for (int col = 0; col < 9; col++) {
            int sx = x + 8 + col * 18, sy = y + 154 + row * 18 + (row == 3 ? 4 : 0);
            gui.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF536268);
            gui.fill(sx, sy, sx + 16, sy + 16, 0xFF0E1417);
        }
    }

    /**
     * Coordinates here are relative to leftPos/topPos.
     */
    protected void extractLabels(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        gui.text(font, title, 8, 6, 0xFFFFFFFF);
        // Stability left is the share of capacity not used by load, floored at 0. For example,
        // load 30 of capacity 120 gives 75, and load 1 of 3 gives 66.666…. With no capacity it
        // falls back to 100 minus the menu's stability value.
        double remaining = menu.capacity() > 0
                ? Math.max(0, 100 - 100.0 * menu.load() / menu.capacity())
                : 100 - menu.stability();
        // Whole numbers print without decimals ("75%") and others with one ("66.7%"); Locale.ROOT
        // keeps the decimal point fixed.
        String percentage = String.format(Locale.ROOT,
                remaining == Math.rint(remaining) ? "%.0f%%" : "%.1f%%", remaining);
        MutableComponent stability = Component.translatable("gui.fenvilia.station.stability", percentage);
        gui.text(font, stability, imageWidth - 8 - font.width(stability), 6, 0xFFFFB347);
        gui.text(font, Component.literal(menu.bodySlots.get(menu.selected()).name()), 8, 112, 0xFFD8E4E8);
        if (menu.phase() == 3) {
            // Converts remaining ticks to seconds, rounding up, so 21 ticks shows 2 and 20 shows
            // 1.
            gui.text(font, Component.translatable("gui.fenvilia.station.progress", (menu.remaining() + 19) / 20),
                    imageWidth - 8 - font.width(Component.translatable("gui.fenvilia.station.progress", (menu.remaining() + 19) / 20)),
                    112, 0xFF6ED9E8);
        }
        menu.selectedCybernetic().ifPresent(part -> {
            Component cost = CyberneticTooltips.stabilityCost(part.stability());
            // The cost shares the right-aligned spot at y = 112 with the progress timer, so it is
            // hidden while phase 3 shows the timer.
            if (menu.phase() != 3) gui.text(font, cost, imageWidth - 8 - font.width(cost), 112, 0xFFFFB347);
            List<FormattedCharSequence> names = font.split(Component.literal(part.name()), 128);
            for (int i = 0; i < Math.min(2, names.size()); i++) gui.text(font, names.get(i), 184, 154 + i * font.lineHeight, 0xFFD8E4E8);
            int descriptionY = 154 + Math.min(2, names.size()) * font.lineHeight + 4;
            List<FormattedCharSequence> lines = font.split(Component.literal(part.description()), 128);
            // Description lines wrap at 128 px and stop before a line would cross imageHeight - 6,
            // silently cutting off long text.
            for (int i = 0; i < lines.size() && descriptionY + (i + 1) * font.lineHeight <= imageHeight - 6; i++) gui.text(font, lines.get(i), 184, descriptionY + i * font.lineHeight, 0xFFAEBDC3);
        });
    }

    @Override public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Refreshed before drawing so the buttons track menu state without any explicit update
        // call.
        build.active = menu.canBuild(); remove.active = menu.canRemove();
        super.extractRenderState(gui, mouseX, mouseY, partialTick); extractTooltip(gui, mouseX, mouseY);
        // Slot indexes below bodySlots.size() are read as body slots with the same index, and that
        // slot's name is shown together with its item or an empty label.
        if (hoveredSlot != null && hoveredSlot.index < menu.bodySlots.size()) {
            RegistryEntries.CyberneticSlot slot = menu.bodySlots.get(hoveredSlot.index);
            gui.setTooltipForNextFrame(Component.literal(slot.name()).append(": ")
                    .append(hoveredSlot.hasItem() ? hoveredSlot.getItem().getHoverName() : Component.translatable("gui.fenvilia.station.empty")), mouseX, mouseY);
        }
    }
}
