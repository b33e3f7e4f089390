/*
 * Client screen that shows the research instrument page held by the menu and sends numeric button
 * codes back through the game mode, without changing any instrument state itself. Each frame
 * `extractRenderState` first calls `updatePage`. When `menu.page()` returns a different object,
 * `updatePage` rebuilds every widget and refreshes the cached sample stack and fitted spectrum.
 * Background, labels, charts and cell sprites then read the same cached `displayed` page. They
 * pick a layout by tab (sample, experiment, references) and by the page kind, and each layout
 * checks list sizes before indexing.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.research.InstrumentPage;
import net.fenvilia.research.ResearchInstrumentMenu;

public final class ResearchInstrumentScreen extends AbstractContainerScreen<ResearchInstrumentMenu> {
    /**
     * Page the current widgets were built for; `updatePage` compares it by reference, and null
     * forces a rebuild.
     */
    private InstrumentPage displayed;
    /**
     * Fitted spectrum for kind 0 pages, drawn as the overlay on the observed chart; it stays empty
     * until such a page with plots is shown.
     */
    private List<Integer> predicted = List.of();
    /**
     * Item named by the page's sample id, rebuilt with the widgets so the sample tab does not
     * parse the id every frame.
     */
    private ItemStack sample = ItemStack.EMPTY;

    public ResearchInstrumentScreen(final ResearchInstrumentMenu menu, final Inventory inventory, final Component title) {
        // Panel is 320 by 238; every other coordinate in this class is relative to
        // `leftPos`/`topPos`.
        super(menu, inventory, title, 320, 238);
    }

    @Override
    protected void init() {
        super.init();
        // `super.init()` also runs on resize, and clearing `displayed` stops `updatePage` from
        // returning early and leaving the screen without widgets.
        displayed = null;
        updatePage();
    }

    private void send(final int button) {
        // The code is only meaningful to the menu on the receiving side; with no game mode nothing
        // is sent.
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    /**
     * Adds an 18-pixel-high button at panel-relative coordinates and returns it so callers can set
     * `active` or a tooltip. Code 0 is the submit slot and is rerouted while a batch is
     * processing.
     */
    private Button button(String label, final int code, final int x, final int y, final int width) {
        // While a batch is being processed, the submit slot turns into the batch control.
        final int action = code == 0 && displayed.processing() > 0 ? 200 : code;
        // Example: with processing 3, a "Submit" button becomes "Processing" and sends 200.
        // Processing 4 gives "Collect serum", and processing 1 or 2 gives "Start batch".
        label = code == 0 && displayed.processing() > 0 ? displayed.processing() == 4 ? "Collect serum" : displayed.processing() == 3 ? "Processing" : "Start batch" : label;
        return addRenderableWidget(Button.builder(Component.literal(label), b -> send(action))
            .bounds(leftPos + x, topPos + y, width, 18).build());
    }

    /**
     * Minus/plus pair spanning `width`: minus sends `down` at x, plus sends `up` at x + width -
     * 18, each with a tooltip naming the value.
     */
    private void step(final String label, final int down, final int up, final int x, final int y, final int width) {
        button("-", down, x, y, 18).setTooltip(Tooltip.create(Component.literal("Decrease " + label)));
        button("+", up, x + width - 18, y, 18).setTooltip(Tooltip.create(Component.literal("Increase " + label)));
    }

    private void updatePage() {
        // Rebuilding is skipped only while the menu hands back the very same page object.
        if (displayed == menu.page()) return;
        displayed = menu.page();
        // All widgets are dropped so buttons from the previous layout cannot linger or send stale
        // codes.
        clearWidgets();
        // Codes 1 and 2 step through families; stepping only makes sense with more than one.
        button("<", 1, 8, 22, 20).active = displayed.families().size() > 1;
        button(">", 2, 292, 22, 20).active = displayed.families().size() > 1;
        final String[] tabs = {"Sample", "Experiment", "References"};
        // Tab codes are 10, 11 and 12 at x 8, 111 and 214; the current tab's button is disabled.
        for (int i = 0; i < 3; i++) button(tabs[i], 10 + i, 8 + i * 103, 43, 98).active = displayed.tab() != i;
        // An empty id gives `ItemStack.EMPTY`, which the sample tab reports as no eligible
        // research.
        sample = displayed.sample().isEmpty() ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(displayed.sample())));
        // The sample tab returns here, so neither the kind layouts nor the spectrum fit below run
        // for it.
        if (displayed.tab() == 0) {
            button("Experiment", 11, 8, 216, 100);
            // The batch button appears for processing 1, 3 and 4, and is disabled at 3.
            if (displayed.processing() > 0 && displayed.processing() != 2)
                button(displayed.processing() == 4 ? "Collect serum" : displayed.processing() == 3 ? "Processing" : "Start batch", 200, 112, 216, 150).active = displayed.processing() != 3;
            return;
        }
        // With no families the submit-like actions are disabled, but tab, step and navigation
        // buttons stay usable.
        final boolean available = !displayed.families().isEmpty();
        // Kind 0 values are six mix weights (0–5), shift (6), gain (7) and residual (8), as read
        // back in `extractLabels`. Weight i sends 100+2i and 101+2i; for example i=3 sits at x
        // 163, y 170 with codes 106/107.
        if (displayed.kind() == 0 && displayed.tab() == 1 && displayed.values().size() >= 9) {
            for (int i = 0; i < 6; i++) step(displayed.names().get(i), 100 + 2 * i, 101 + 2 * i, 8 + i % 2 * 155, 148 + i / 2 * 22, 148);
            step("calibration shift", 120, 121, 8, 126, 148);
            step("calibration gain", 122, 123, 163, 126, 148);
            button("Compare", 130, 8, 216, 95).active = available;
            button("Submit", 0, 108, 216, 95).active = available;
        } else if (displayed.kind() == 1 && displayed.tab() == 1 && displayed.values().size() >= 4) {
            // Kind 1: RPM steps on 100/101 and duration on 102/103; trial actions below use
            // 110–114.
            step("RPM", 100, 101, 8, 153, 148); step("duration", 102, 103, 163, 153, 148);
            button("Spin", 110, 8, 193, 98).active = available; button("Inspect", 111, 111, 193, 98).active = available; button("Collect", 112, 214, 193, 98).active = available;
            button("Resuspend", 113, 8, 216, 98).active = available; button("Reset trial", 114, 111, 216, 98).active = available; button("Submit", 0, 214, 216, 98).active = available;
        } else if (displayed.kind() == 2) {
            // Kind 2 is laid out the same on every non-sample tab, with only a start/stop toggle
            // on code 0.
            button("Start / Stop", 0, 8, 216, 130).active = available;
        } else if (displayed.kind() == 3 && !displayed.values().isEmpty()) {
            // values[0] is the selected position; each row's button sends 100+i and shows
            // "Selected" for that row.
            if (displayed.tab() == 1) {
                for (int i = 0; i < displayed.names().size(); i++)
                    button(displayed.values().getFirst() == i ? "Selected" : "Select", 100 + i, 244, 80 + i * 18, 66);
                button("Move left", 110, 8, 216, 98); button("Move right", 111, 111, 216, 98);
                button("Submit", 0, 214, 216, 98).active = available;
            }
        } else if (displayed.kind() == 4 && displayed.values().size() == 6) {
            if (displayed.tab() == 1) {
                for (int i = 0; i < 3; i++) step(new String[]{"temperature", "pressure", "concentration"}[i], 100 + 2 * i, 101 + 2 * i, 8 + i * 103, 112, 98);
                button("Run Test", 130, 8, 216, 145).active = available; button("Submit", 0, 163, 216, 149).active = available;
            }
        } else if (displayed.kind() == 5 && displayed.plots().size() == 15) {
            if (displayed.tab() == 1) {
                for (int i = 0; i < 12; i++) {
                    final List<Integer> cell = displayed.plots().get(i);
                    // Cell buttons send 100–111 in a four-column grid 77 pixels apart and 40 rows
                    // high, and the hover text comes from `cellDescription`.
                    button(displayed.states().get(i).equals("SELECTED") ? "[" + (i + 1) + "]" : "" + (i + 1), 100 + i, 35 + i % 4 * 77, 89 + i / 4 * 40, 42)
                        .setTooltip(Tooltip.create(Component.literal(cellDescription(cell))));
                }
                // values[0] and values[1] are the zoom and stain toggles, sent as 120 and 121.
                button(displayed.values().get(0) == 1 ? "Zoom: high" : "Zoom: low", 120, 8, 216, 98);
                button(displayed.values().get(1) == 1 ? "Stain: on" : "Stain: off", 121, 111, 216, 98);
                button("Submit", 0, 214, 216, 98).active = available;
            }
        } else if (displayed.kind() == 6 && displayed.values().size() == 7) {
            if (displayed.tab() == 1) {
                // i / 3 picks the component column (A left, B right) and i % 3 picks the parameter
                // row named by names[i % 3]. For example i=4 is component B, parameter 1, at x
                // 163, y 163 with codes 108/109.
                for (int i = 0; i < 6; i++) step(displayed.names().get(i % 3), 100 + 2 * i, 101 + 2 * i, 8 + i / 3 * 155, 140 + i % 3 * 23, 148);
                button("Submit", 0, 8, 216, 130).active = available;
            }
        } else if (displayed.kind() == 7 && displayed.plots().size() == 12) {
            if (displayed.tab() == 1) {
                // Solvent buttons send 120–122, and the one matching values[0] is disabled.
                for (int i = 0; i < 3; i++) button("Solvent " + (i + 1), 120 + i, 8 + i * 103, 82, 98).active = displayed.values().getFirst() != i;
                // Compound toggles send 100–105 and show [x] when the compound's state is
                // SELECTED.
                for (int i = 0; i < 6; i++) button(displayed.names().get(i) + (displayed.states().get(i).equals("SELECTED") ? " [x]" : " [ ]"), 100 + i, 8 + i % 3 * 103, 164 + i / 3 * 22, 98);
                button("Run solvent", 130, 8, 216, 145).active = available; button("Submit", 0, 163, 216, 149).active = available;
            }
        } else if (displayed.kind() == 8 && !displayed.values().isEmpty()) {
            if (displayed.tab() == 1) {
                for (int i = 0; i < displayed.names().size(); i++) {
                    // The treatment index picks Heat, Cool or Hold, and the button sends 101+2i.
                    button(new String[]{"Heat", "Cool", "Hold"}[displayed.values().get(2 + 2 * i)], 101 + 2 * i, 45, 85 + i * 24, 95).setTooltip(Tooltip.create(Component.literal("Cycle treatment for phase " + (i + 1))));
                    step("duration", 120 + 2 * i, 121 + 2 * i, 148, 85 + i * 24, 80);
                }
                button("Test sequence", 130, 8, 216, 145).active = available;
                button("Submit", 0, 163, 216, 149).active = available;
            }
        } else button("Experiment", 11, 8, 216, 100);
        // Values are integers, so each bin is truncated. Example: shift 2 makes bin 5 read
        // reference sample 3, and gain 150 multiplies the weighted sum by 1.5. Bins whose source
        // falls outside the range stay 0.
        if (displayed.kind() == 0 && !displayed.plots().isEmpty()) {
            // Fitted spectrum: references weighted by the mix, shifted by calibration and scaled by gain percent.
            final List<Integer> v = displayed.values(); final ArrayList<Integer> result = new ArrayList<>();
            // The bin count comes from the observed plot, so plots 3–8 must be at least that long
            // for every in-range source index.
            for (int bin = 0; bin < displayed.plots().getFirst().size(); bin++) {
                final int source = bin - v.get(6); int sum = 0;
                if (source >= 0 && source < displayed.plots().getFirst().size()) for (int ref = 0; ref < 6; ref++)
                    sum += displayed.plots().get(3 + ref).get(source) * v.get(ref);
                result.add(sum * v.get(7) / 100);
            }
            predicted = List.copyOf(result);
        }
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor gui, final int mouseX, final int mouseY, final float partialTick) {
        super.extractBackground(gui, mouseX, mouseY, partialTick);
        // Panel body first, then the dark 19-pixel title strip over it.
        gui.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFDCE3E5);
        gui.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 20, 0xFF344347);
        // The sample tab frames every menu slot; other tabs draw one light content area instead,
        // with no slot frames.
        if (displayed.tab() == 0) for (final Slot slot : menu.slots) {
            gui.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, 0xFF6B787C);
            gui.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0xFFF4F7F7);
        }
        else gui.fill(leftPos + 6, topPos + 76, leftPos + 314, topPos + 211, 0xFFF4F7F7);
    }

    /**
     * Inactive slots are not drawn at all, so slots the menu switches off do not appear.
     */
    @Override protected void extractSlot(final GuiGraphicsExtractor gui, final Slot slot, final int mouseX, final int mouseY) { if (slot.isActive()) super.extractSlot(gui, slot, mouseX, mouseY); }
    private void text(final GuiGraphicsExtractor gui, final String text, final int x, final int y, final int color) { gui.text(font, text, x, y, color, false); }
    /**
     * Trims the text to `max` pixels before centring, so long values stay within their column.
     */
    private void centered(final GuiGraphicsExtractor gui, final String value, final int center, final int y, final int max) { final String shown = font.plainSubstrByWidth(value, max); text(gui, shown, center - font.width(shown) / 2, y, 0xFF17262B); }
    private void paragraph(final GuiGraphicsExtractor gui, final String value, final int x, final int y, final int width) { gui.textWithWordWrap(font, Component.literal(value), x, y, width, 0xFF17262B, false); }

    /**
     * Negative nuclei, membrane or stain mean not observed yet. Shape indexes the three names, so
     * it must be 0–2.
     */
    private String cellDescription(final List<Integer> cell) { return new String[]{"Round", "Rod", "Lobed"}[cell.get(0)] + "; nuclei: " + (cell.get(1) < 0 ? "zoom required" : cell.get(1)) + "; membrane: " + (cell.get(2) < 0 ? "zoom required" : cell.get(2) == 0 ? "smooth" : "ridged") + "; stain: " + (cell.get(3) < 0 ? "apply stain" : cell.get(3) == 0 ? "weak" : "strong"); }

    private void cell(final GuiGraphicsExtractor gui, final List<Integer> features, final int x, final int y) {
        final int shape = features.get(0), nuclei = features.get(1), membrane = features.get(2), stain = features.get(3);
        // Unzoomed cells use the three plain shape sprites; zoomed ones index the detailed variants.
        final int sprite = nuclei < 0 ? shape : 3 + shape * 8 + (nuclei - 1) * 4 + membrane * 2 + Math.max(0, stain);
        // The 648-pixel sheet holds 27 frames of 24 pixels. For example shape 1, nuclei 2,
        // membrane 1, stain 1 gives 3+8+4+2+1 = 18, read at u 432. Unobserved stain (-1) counts as
        // 0.
        gui.blit(RenderPipelines.GUI_TEXTURED, Identifier.parse("fenvilia:textures/gui/research/cells.png"), x, y, sprite * 24, 0.0F, 24, 24, 648, 24);
    }

    /**
     * Bars share one scale taken from the data and the overlay, floored at 1 to avoid dividing by
     * zero. Kind 4 percentages use a fixed 100.
     */
    private void chart(final GuiGraphicsExtractor gui, final List<Integer> data, final List<Integer> overlay, final int x, final int y, final int width, final int height, final int mouseX, final int mouseY) {
        if (data.isEmpty()) return;
        int maximum = Math.max(1, data.stream().mapToInt(Integer::intValue).max().orElse(1));
        if (!overlay.isEmpty()) maximum = Math.max(maximum, overlay.stream().mapToInt(Integer::intValue).max().orElse(1));
        if (displayed.kind() == 4) maximum = 100;
        gui.fill(x, y, x + width, y + height, 0xFFE2E9EB); gui.fill(x, y + height - 1, x + width, y + height, 0xFF7E9095);
        for (int i = 0; i < data.size(); i++) {
            // Example: width 180 over 20 bins gives each bin 9 pixels, drawn 8 wide. A value of 50
            // against a maximum of 100 in a 36-high chart rises 17 pixels.
            final int left = x + i * width / data.size(), right = x + (i + 1) * width / data.size(), h = data.get(i) * (height - 2) / maximum;
            gui.fill(left, y + height - 1 - h, Math.max(left + 1, right - 1), y + height - 1, 0xFF168599);
            // The overlay is a one-pixel line at its own height, indexed like the data, so it must
            // be at least as long.
            if (!overlay.isEmpty()) { final int oh = overlay.get(i) * (height - 2) / maximum; gui.fill(left, y + height - 1 - oh, Math.max(left + 1, right - 1), y + height - oh, 0xFFB36E16); }
            // Mouse values are panel-relative here, so `leftPos`/`topPos` are added back to place
            // the tooltip.
            if (mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + height)
                gui.setTooltipForNextFrame(font, Component.literal("Bin " + i + ": " + data.get(i) + (overlay.isEmpty() ? "" : " / comparison " + overlay.get(i))), mouseX + leftPos, mouseY + topPos);
        }
    }

    private void trace(final GuiGraphicsExtractor gui, final List<Integer> data, final int x, final int y, final int width, final int height, final int minimum, final int maximum, final int color) {
        // Fewer than two samples leave nothing to interpolate between.
        if (data.size() < 2) return;
        // Resamples the data to one column per pixel by linear interpolation, capping the index so
        // index+1 stays valid at the last pixel. Example: 32 samples over 298 pixels puts pixel
        // 149 at position 15.55, between samples 15 and 16. In a 48-high plot from -800 to 800, a
        // value of 0 lands at row round(23.5) = 24.
        for (int px = 0; px < width; px++) { final double position = px * (data.size() - 1.0) / (width - 1); final int index = Math.min(data.size() - 2, (int) position); final double fraction = position - index; final double value = data.get(index) * (1 - fraction) + data.get(index + 1) * fraction; final int py = (int) Math.round((maximum - Math.clamp(value, minimum, maximum)) * (height - 1) / (maximum - minimum)); gui.fill(x + px, y + py, x + px + 1, y + py + 2, color); }
    }

    private void grid(final GuiGraphicsExtractor gui, final int x, final int y, final int width, final int height) {
        gui.fill(x, y, x + width, y + height, 0xFFE2E9EB);
        // Five horizontal lines split the height into quarters; the nine vertical lines below
        // split the width into eighths.
        for (int i = 0; i <= 4; i++) { final int yy = y + i * (height - 1) / 4; gui.fill(x, yy, x + width, yy + 1, 0xFFBDCDD1); }
        for (int i = 0; i <= 8; i++) { final int xx = x + i * (width - 1) / 8; gui.fill(xx, y, xx + 1, y + height, 0xFFBDCDD1); }
    }

    @Override protected void extractLabels(final GuiGraphicsExtractor gui, final int mouseX, final int mouseY) {
        // Text is drawn in panel coordinates, and mx/my put the mouse in the same space for chart
        // hit tests.
        final int mx = mouseX - leftPos, my = mouseY - topPos;
        gui.text(font, title, 8, 6, 0xFFF0F4F4, false);
        centered(gui, displayed.title(), 160, 27, 252);
        text(gui, font.plainSubstrByWidth(displayed.status(), 302), 8, 65, 0xFF39545D);
        // The status line is cut to 302 pixels, so hovering its row shows the full text.
        if (my >= 64 && my < 76) gui.setTooltipForNextFrame(font, Component.literal(displayed.status()), mouseX, mouseY);
        if (displayed.tab() == 0) {
            paragraph(gui, "Required sample", 12, 82, 245); paragraph(gui, sample.isEmpty() ? "No eligible research for this instrument." : sample.getHoverName().getString(), 12, 98, 245);
            text(gui, "Inventory", 79, 126, 0xFF17262B); return;
        }
        // Kind 0 plots: 0 observed, 1 standard, 2 measured, 3–8 the six references labelled A–F.
        if (displayed.kind() == 0 && displayed.plots().size() >= 9) {
            if (displayed.tab() == 1) {
                text(gui, "Observed / fitted", 10, 77, 0xFF17262B); text(gui, "Standard / measured", 200, 77, 0xFF17262B);
                chart(gui, displayed.plots().get(0), predicted, 10, 87, 180, 36, mx, my); chart(gui, displayed.plots().get(1), displayed.plots().get(2), 205, 87, 103, 36, mx, my);
                centered(gui, "Shift: " + displayed.values().get(6), 82, 131, 105); centered(gui, "Gain: " + displayed.values().get(7) + "%", 237, 131, 105);
                for (int i = 0; i < 6; i++) centered(gui, (char) ('A' + i) + ": " + displayed.values().get(i), 82 + i % 2 * 155, 153 + i / 2 * 22, 105);
                text(gui, "Residual " + displayed.values().get(8), 212, 221, 0xFF17262B);
            } else for (int i = 0; i < 6; i++) {
                final int x = 10 + i % 2 * 155, y = 79 + i / 2 * 43;
                text(gui, displayed.names().get(i), x, y, 0xFF17262B);
                chart(gui, displayed.plots().get(3 + i), List.of(), x, y + 10, 145, 29, mx, my);
            }
        } else if (displayed.kind() == 1 && displayed.values().size() >= 4) {
            if (displayed.tab() == 1) {
                text(gui, "Fraction", 10, 80, 0xFF17262B); text(gui, "Density", 80, 80, 0xFF17262B); text(gui, "Dose", 134, 80, 0xFF17262B); text(gui, "RPM", 172, 80, 0xFF17262B); text(gui, "State", 230, 80, 0xFF17262B);
                for (int i = 0; i < displayed.names().size(); i++) {
                    final List<Integer> row = displayed.plots().get(i);
                    // A fraction's state is revealed only when values[2] is 1 or the fraction is
                    // already COLLECTED; otherwise it shows "?".
                    final String state = displayed.values().get(2) == 1 || displayed.states().get(i).equals("COLLECTED") ? displayed.states().get(i) : "?";
                    text(gui, font.plainSubstrByWidth(displayed.names().get(i), 66), 10, 96 + i * 11, 0xFF17262B);
                    // Each plot row gives density, dose and RPM, matching the column headers.
                    text(gui, "" + row.get(0), 80, 96 + i * 11, 0xFF17262B); text(gui, "" + row.get(1), 134, 96 + i * 11, 0xFF17262B); text(gui, "" + row.get(2), 172, 96 + i * 11, 0xFF17262B);
                    text(gui, state, 230, 96 + i * 11, state.equals("DAMAGED") ? 0xFFA52F34 : 0xFF17262B);
                }
                centered(gui, "RPM " + displayed.values().get(0), 82, 158, 105); centered(gui, "Duration " + displayed.values().get(1), 237, 158, 105);
                // values[3] is the number of fractions collected out of all listed.
                text(gui, "Collected: " + displayed.values().get(3) + " / " + displayed.names().size(), 10, 176, 0xFF17262B);
            } else paragraph(gui, "Dose = (RPM / 1000)^2 x duration. Each fraction settles at its dose threshold. Going above any remaining fraction's safe RPM damages the virtual trial. Inspect, then collect exactly one pure pellet. Resuspend to recover a mixed or damaged trial; Reset restores all fractions.", 10, 80, 300);
        } else if (displayed.kind() == 3 && !displayed.values().isEmpty()) {
            if (displayed.tab() == 1) {
                for (int i = 0; i < displayed.names().size(); i++) { text(gui, (i + 1) + "  " + displayed.names().get(i), 12, 85 + i * 18, 0xFF17262B); final String state = displayed.states().get(i); text(gui, state, 115, 85 + i * 18, state.equals("MISMATCH") ? 0xFFA52F34 : 0xFF18734D); }
                text(gui, "Overlap: last 4 bases = next first 4", 12, 203, 0xFF17262B);
            } else paragraph(gui, "Reconstruct seven fragments into one sequence. Each fragment has seven bases; adjacent fragments share exactly four bases. Compare the last four letters with the next fragment's first four. Select any position, then Move left/right. All controls support Tab and Enter. There is exactly one valid order. Submit checks every overlap. Incorrect attempts keep your vial.", 10, 82, 300);
        } else if (displayed.kind() == 4 && displayed.values().size() == 6) {
            if (displayed.tab() == 1) {
                final String[] labels = {"Temperature", "Pressure", "Concentration"};
                for (int i = 0; i < 3; i++) { centered(gui, labels[i], 57 + i * 103, 85, 98); centered(gui, "" + displayed.values().get(i), 57 + i * 103, 101, 98); }
                // values[5] at 0 means the current settings are untested, so yield and stability
                // are hidden.
                text(gui, displayed.values().get(5) == 0 ? "Untested settings" : "Yield: " + displayed.values().get(3) + "% / Stability: " + displayed.values().get(4) + "%", 10, 139, 0xFF17262B);
                text(gui, "Trial history: yield / stability", 10, 157, 0xFF17262B);
                // Yield bars with the stability overlay, on the fixed 0–100 scale kind 4 gets in
                // `chart`.
                chart(gui, displayed.plots().get(0), displayed.plots().get(1), 10, 170, 298, 32, mx, my);
            } else paragraph(gui, "Target: yield at least 80% and stability at least 75%. Run Test resolves immediately and reports reaction direction. Heat accelerates reaction but also raises vessel pressure. Concentration lowers the activation temperature and adds pressure; too much or too little reduces yield. Excess heat destabilizes the mixture. Change one control at a time, compare the history and use the measured direction to find a stable region. Submit requires a test at the current settings. No failed test consumes your vial.", 10, 82, 300);
        } else if (displayed.kind() == 5 && displayed.plots().size() == 15) {
            if (displayed.tab() == 1) {
                // Sprites share the cell buttons' grid but sit 26 pixels to the left of them.
                for (int i = 0; i < 12; i++) cell(gui, displayed.plots().get(i), 9 + i % 4 * 77, 85 + i / 4 * 40);
                text(gui, "Hover for details. Compare with References.", 10, 207, 0xFF17262B);
            } else {
                text(gui, "Healthy reference classes", 10, 82, 0xFF17262B);
                // Splitting the description at "; nuclei" keeps just the shape name.
                for (int i = 0; i < 3; i++) { final List<Integer> ref = displayed.plots().get(12 + i); cell(gui, ref, 10, 99 + i * 32); text(gui, cellDescription(ref).split("; nuclei")[0] + " / nuclei " + ref.get(1), 42, 99 + i * 32, 0xFF17262B); text(gui, (ref.get(2) == 0 ? "Smooth" : "Ridged") + " membrane / " + (ref.get(3) == 0 ? "weak" : "strong") + " stain", 42, 111 + i * 32, 0xFF17262B); }
                paragraph(gui, "Zoom for nuclei/membrane; stain for dye. Select all cells differing from their shape's reference.", 10, 190, 300);
            }
        } else if (displayed.kind() == 6 && displayed.values().size() == 7) {
            if (displayed.tab() == 1) {
                // Both traces use the fixed -800 to 800 axis: plot 0 is the target in cyan, plot 1
                // the reconstruction in gold.
                grid(gui, 10, 84, 298, 48); trace(gui, displayed.plots().get(0), 10, 84, 298, 48, -800, 800, 0xFF168599); trace(gui, displayed.plots().get(1), 10, 84, 298, 48, -800, 800, 0xFFB36E16);
                for (int i = 0; i < 6; i++) centered(gui, (i < 3 ? "A " : "B ") + displayed.names().get(i % 3) + ": " + displayed.values().get(i), 82 + i / 3 * 155, 145 + i % 3 * 23, 105);
                text(gui, "RMS: " + displayed.values().get(6) + " / max 12", 149, 221, 0xFF17262B);
            } else paragraph(gui, "The cyan target is a sum of two sine waves; gold is your reconstruction. Each component has amplitude 0-4, frequency 1-5 cycles per window and phase 0-7 eighth-turns. Find the slower envelope and faster oscillation, then align their peaks using phase. Both target frequencies differ. Axes stay fixed: 32 samples, -800 to +800; one amplitude unit equals 100 vertical units. Submit accepts RMS error at most 12. All failed attempts retain the vial.", 10, 82, 300);
        } else if (displayed.kind() == 7 && displayed.plots().size() == 12) {
            if (displayed.tab() == 1) {
                // The selected solvent s picks observed plot 6+s and mixture plot 9+s.
                final int solvent = displayed.values().getFirst(); final List<Integer> observed = displayed.plots().get(6 + solvent), predictedBands = displayed.plots().get(9 + solvent);
                grid(gui, 10, 116, 298, 32);
                // Only bins 1–4 are drawn, at 8 pixels per unit up from baseline y 148, with
                // observed and mixture bars side by side.
                for (int bin = 1; bin < 5; bin++) {
                    final int x = 10 + bin * 59;
                    if (!observed.isEmpty()) gui.fill(x, 148 - observed.get(bin) * 8, x + 25, 148, 0xFF168599);
                    gui.fill(x + 27, 148 - predictedBands.get(bin) * 8, x + 40, 148, 0xFFB36E16); text(gui, "" + bin, x + 15, 151, 0xFF17262B);
                }
                text(gui, observed.isEmpty() ? "Run this solvent to observe bands" : "Cyan: observed / gold: selected mixture", 10, 103, 0xFF17262B);
                // values[1..3] mark, per solvent, a match (+) or not (-).
                String measured = "Measured:"; for (int i = 0; i < 3; i++) measured += " " + (i + 1) + (displayed.values().get(i + 1) == 1 ? "+" : "-");
                text(gui, measured, 10, 208, 0xFF17262B);
            } else {
                text(gui, "Reference migration positions", 10, 82, 0xFF17262B); text(gui, "Compound", 10, 99, 0xFF17262B);
                for (int s = 0; s < 3; s++) text(gui, "Solvent " + (s + 1), 110 + s * 67, 99, 0xFF17262B);
                // Each reference plot holds one migration position per solvent.
                for (int i = 0; i < 6; i++) { text(gui, displayed.names().get(i), 20, 114 + i * 13, 0xFF17262B); for (int s = 0; s < 3; s++) text(gui, "" + displayed.plots().get(i).get(s), 130 + s * 67, 114 + i * 13, 0xFF17262B); }
                paragraph(gui, "Shared positions add intensity. Match all three solvents with 2-4 selected compounds.", 10, 190, 300);
            }
        } else if (displayed.kind() == 8 && !displayed.values().isEmpty()) {
            if (displayed.tab() == 1) {
                // Durations are read from values[3+2i]. A PASS state is green and anything else
                // red.
                for (int i = 0; i < displayed.names().size(); i++) { text(gui, "" + (i + 1), 12, 90 + i * 24, 0xFF17262B); centered(gui, "" + displayed.values().get(3 + 2 * i), 188, 90 + i * 24, 35); text(gui, displayed.states().get(i), 235, 90 + i * 24, displayed.states().get(i).equals("PASS") ? 0xFF18734D : 0xFFA52F34); }
            } else {
                paragraph(gui, "Start at 40. Heat/Cool change temperature by " + displayed.values().getFirst() + " per duration unit; Hold maintains it and stabilizes structure. Choose treatments and durations 1-3 for each phase. Test resolves instantly, stopping at the first failed phase. Keep passing steps; change the next failed step according to its diagnostic. Changing settings invalidates the test. Submit requires every phase to pass.", 10, 82, 300);
                // The trace comes from plots[0] on a fixed -40 to 140 scale.
                text(gui, "Measured temperature trace (-40 to 140)", 10, 161, 0xFF17262B); grid(gui, 10, 174, 298, 32); trace(gui, displayed.plots().getFirst(), 10, 174, 298, 32, -40, 140, 0xFF168599);
            }
        } else if (displayed.kind() == 2) {
            paragraph(gui, "Place this holder directly in an active beacon beam, insert the preceding serum vial, then Start. Exposure must remain continuous; a blocked or inactive beam resets progress. Closing returns the sample and stops exposure.", 10, 82, 300);
            // Zero duration gives an empty bar instead of dividing by zero. Example: 150 of 600
            // ticks fills 74 of 296 pixels.
            gui.fill(12, 155, 308, 168, 0xFFC5D3D7); final int progress = displayed.duration() == 0 ? 0 : 296 * displayed.progress() / displayed.duration(); gui.fill(12, 155, 12 + progress, 168, 0xFF168599);
            centered(gui, displayed.progress() + " / " + displayed.duration() + " ticks", 160, 177, 296);
        }
    }

    /**
     * The page is checked before the frame is built, so widgets always match what the menu
     * currently holds.
     */
    @Override public void extractRenderState(final GuiGraphicsExtractor gui, final int mouseX, final int mouseY, final float partialTick) { updatePage(); super.extractRenderState(gui, mouseX, mouseY, partialTick); extractTooltip(gui, mouseX, mouseY); }
}
