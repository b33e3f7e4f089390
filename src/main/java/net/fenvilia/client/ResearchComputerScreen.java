/*
 * Client screen for a research menu, made of four tab buttons, a paged column of entry buttons and
 * a scrollable text panel. Every click goes to the server as an inventory button id: 0 to 3 for
 * tabs, 4 for refresh, 100 plus the absolute entry index for entries. Each frame,
 * extractRenderState polls the menu's page. When the page object changes, updatePage rewraps its
 * paragraphs and refreshes the row, paging and scroll buttons that the background and label passes
 * then draw from.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.fenvilia.research.ComputerPage;
import net.fenvilia.research.ResearchComputerMenu;

public final class ResearchComputerScreen extends AbstractContainerScreen<ResearchComputerMenu> {
    private final List<Button> rows = new ArrayList<>(), tabs = new ArrayList<>();
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private ComputerPage displayed;
    private int listOffset, textOffset, visibleLines;
    private Button previous, next, up, down;

    public ResearchComputerScreen(ResearchComputerMenu menu, Inventory inventory, Component title) {
        // The panel is at most 440 by 280 but shrinks to keep 12 scaled pixels spare, e.g. a
        // 320-wide scaled window gives a width of 308.
        super(menu, inventory, title, Math.min(440, Minecraft.getInstance().getWindow().getGuiScaledWidth() - 12),
                Math.min(280, Minecraft.getInstance().getWindow().getGuiScaledHeight() - 12));
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized, so the lists are emptied before the buttons
        // are rebuilt.
        rows.clear();
        tabs.clear();
        String[] names = {"Serums", "Genetics", "Progress", "Equipment"};
        // The four tabs split the inner width, each 2 pixels narrower for a gap; a width of 440
        // gives 106 per tab.
        int tabWidth = (imageWidth - 16) / 4;
        for (int index = 0; index < 4; index++) {
            // A per-iteration copy lets the lambda capture the index.
            int tab = index;
            tabs.add(addRenderableWidget(Button.builder(Component.literal(names[index]),
                    button -> send(tab)).bounds(leftPos + 8 + index * tabWidth, topPos + 24, tabWidth - 2, 20).build()));
        }
        // Rows fill the height left after 90 pixels, 20 pixels each, clamped to 1..9; a height of
        // 280 gives 190/20 = 9 rows.
        int maxRows = Math.min(9, Math.max(1, (imageHeight - 90) / 20));
        for (int index = 0; index < maxRows; index++) {
            int item = index;
            // listOffset is read at click time, so the id sent is 100 plus the entry's index in
            // the full list, not its row.
            rows.add(addRenderableWidget(Button
                    .builder(Component.empty(), button -> send(100 + listOffset + item))
                    .bounds(leftPos + 8, topPos + 52 + index * 20, 136, 19).build()));
        }
        previous = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            // Paging moves by one full screen of rows.
            listOffset = Math.max(0, listOffset - rows.size());
            updateRows();
        }).bounds(leftPos + 8, topPos + imageHeight - 28, 24, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            // This can run past the end; updateRows clamps it back to the last page.
            listOffset += rows.size();
            updateRows();
        }).bounds(leftPos + 120, topPos + imageHeight - 28, 24, 20).build());
        up = addRenderableWidget(Button.builder(Component.literal("^"), button -> {
            textOffset = Math.max(0, textOffset - visibleLines);
            updateScroll();
        }).bounds(leftPos + imageWidth - 54, topPos + imageHeight - 28, 20, 20).build());
        down = addRenderableWidget(Button.builder(Component.literal("v"), button -> {
            // Clamped so the last page ends on the last line, e.g. 30 lines with 17 visible stops
            // at offset 13.
            textOffset = Math.min(Math.max(0, lines.size() - visibleLines), textOffset + visibleLines);
            updateScroll();
        }).bounds(leftPos + imageWidth - 30, topPos + imageHeight - 28, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Refresh"),
                        button -> send(4))
                .bounds(leftPos + 154, topPos + imageHeight - 28, 65, 20).build());
        // One text line per 10 pixels after 108 reserved, so a height of 280 gives 17 lines; the
        // scroll lambdas read this at click time.
        visibleLines = Math.max(1, (imageHeight - 108) / 10);
        // Clearing the cached page forces updatePage to fill the freshly built rows.
        displayed = null;
        updatePage();
    }

    private void send(int button) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    private void updatePage() {
        // Compared by reference, so only a new page object from the menu triggers a rebuild.
        if (displayed == menu.page())
            return;
        // The list page is kept when the page changes within the same tab, but text always scrolls
        // back to the top.
        boolean tabChanged = displayed == null || displayed.tab() != menu.page().tab();
        displayed = menu.page();
        if (tabChanged)
            listOffset = 0;
        textOffset = 0;
        lines.clear();
        for (int index = 0; index < displayed.paragraphs().size(); index++) {
            // Each paragraph wraps to the text panel width and takes the color at the same index
            // in paragraphColors, followed by a blank line.
            lines.addAll(font.split(Component.literal(displayed.paragraphs().get(index))
                    .withColor(displayed.paragraphColors().get(index)), imageWidth - 174));
            lines.add(FormattedCharSequence.EMPTY);
        }
        // The tab already shown is disabled.
        for (int index = 0; index < tabs.size(); index++) tabs.get(index).active = index != displayed.tab();
        updateRows();
        updateScroll();
    }

    private void updateRows() {
        // Clamps to the first row of the last page: 20 entries with 9 rows gives 19/9*9 = 18; with
        // no entries, -1/9 truncates to 0.
        listOffset = Math.min(listOffset, Math.max(0, (displayed.entries().size() - 1) / rows.size() * rows.size()));
        for (int index = 0; index < rows.size(); index++) {
            int item = listOffset + index;
            Button row = rows.get(index);
            row.visible = item < displayed.entries().size();
            if (row.visible) {
                // states is read in parallel with entries by index.
                String entry = displayed.entries().get(item), state = displayed.states().get(item);
                // The label is cut to 122 pixels so it fits the 136-pixel button.
                row.setMessage(Component.literal(font.plainSubstrByWidth(entry, 122)).withColor(stateColor(state, true)));
                String tooltip = switch (state) {
                    case "complete" -> "Discovered / complete";
                    case "next" -> "Available next";
                    case "locked" -> "Locked";
                    default -> "Equipment information";
                };
                row.setTooltip(Tooltip.create(Component.literal(entry + "\n" + tooltip)));
                // The selected entry's row is disabled.
                row.active = item != displayed.selected();
            }
        }
        previous.active = listOffset > 0;
        next.active = listOffset + rows.size() < displayed.entries().size();
    }

    private void updateScroll() {
        up.active = textOffset > 0;
        down.active = textOffset + visibleLines < lines.size();
    }

    /**
     * The button variant is used for row labels, the other for the panel stripes, the title and
     * the legend.
     */
    private static int stateColor(String state, boolean button) {
        return switch (state) {
            case "complete" -> button ? 0x8FE0AA : 0x18734D;
            case "next" -> button ? 0x91D0FF : 0x146CBA;
            case "locked" -> button ? 0xB4BFC5 : 0x667278;
            default -> button ? 0xFFFFFF : 0x155B65;
        };
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mx, int my, float pt) {
        super.extractBackground(gui, mx, my, pt);
        gui.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFD9DFE1);
        gui.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 20, 0xFF344347);
        gui.fill(leftPos + 150, topPos + 50, leftPos + imageWidth - 8, topPos + imageHeight - 34, 0xFFEDF1F1);
        // A 3-pixel stripe left of each visible row shows its state; OR-ing 0xFF000000 makes the
        // color opaque.
        for (int index = 0; index < rows.size(); index++)
            if (rows.get(index).visible)
                gui.fill(leftPos + 4, rows.get(index).getY(), leftPos + 7, rows.get(index).getY() + 19,
                        0xFF000000 | stateColor(displayed.states().get(listOffset + index), false));
    }

    protected void extractLabels(GuiGraphicsExtractor gui, int mx, int my) {
        gui.text(font, title, 8, 6, 0xFFF0F4F4, false);
        // The title takes the color of the selected entry's state.
        gui.text(font, font.plainSubstrByWidth(displayed.title(), imageWidth - 174), 158, 55,
                0xFF000000 | stateColor(displayed.states().get(displayed.selected()), false), false);
        for (int line = 0; line < visibleLines && textOffset + line < lines.size(); line++)
            gui.text(font, lines.get(textOffset + line), 158, 70 + line * 10, 0xFF17262B, false);
        // Page number and page count, the count rounded up and at least 1: 20 entries over 9 rows
        // shows 3 / 3 on the last page.
        gui.text(font, listOffset / rows.size() + 1 + " / "
                + Math.max(1, (displayed.entries().size() + rows.size() - 1) / rows.size()), 54, imageHeight - 22,
                0xFF344347, false);
        // The state legend is left out on the fourth tab.
        if (displayed.tab() != 3)
            gui.text(font, Component.literal("Done").withColor(0x18734D)
                            .append(Component.literal(" / ").withColor(0x17262B))
                            .append(Component.literal("Next").withColor(0x146CBA))
                            .append(Component.literal(" / ").withColor(0x17262B))
                            .append(Component.literal("Locked").withColor(0x667278)),
                    8, imageHeight - 40, 0xFF17262B, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mx, int my, float pt) {
        // Polling before drawing means the background and labels always use the menu's current
        // page.
        updatePage();
        super.extractRenderState(gui, mx, my, pt);
    }
}
