/*
 * Client screen for the laboratory menu, with two layouts chosen by menu.synthesis: each gets its
 * own background texture, action button placement and labels. Each frame, extractRenderState first
 * sets the action button's enabled state and caption from the menu's processing value and input
 * slots, then the base screen draws the background, slots and labels. Labels read family, masked,
 * preview, processing and status from the menu and draw through fitted, which shrinks text to fit
 * a width. A click goes through send to the server's inventory button handler as id 0, or as id
 * 200 while a research batch is running.
 */
package net.fenvilia.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.research.LaboratoryMenu;
import net.fenvilia.research.SerumResearch;

public final class LaboratoryScreen extends AbstractContainerScreen<LaboratoryMenu> {

    private Button action;
    /**
     * Picked once in the constructor from menu.synthesis.
     */
    private final Identifier texture;

    public LaboratoryScreen(LaboratoryMenu menu, Inventory inventory, Component title) {
        // 232 by 240 is the image size, used to centre leftPos/topPos and as the blit size.
        super(menu, inventory, title, 232, 240);
        texture =
            Identifier.parse(
                "fenvilia:textures/gui/research/"
                    + (menu.synthesis ? "serum_synthesizer" : "potion_research_station")
                    + ".png");
    }

    @Override
    protected void init() {
        // super.init must run first because it computes leftPos and topPos, which the button
        // bounds below depend on.
        super.init();
        // The caption set here is replaced every frame by extractRenderState; only the bounds and
        // click handler stay as built.
        action =
            addRenderableWidget(
                Button.builder(
                        Component.translatable(
                            menu.synthesis ? "gui.fenvilia.research.craft" : "gui.fenvilia.research.experiment"),
                        b -> send(0))
                    .bounds(leftPos + (menu.synthesis ? 142 : 72), topPos + (menu.synthesis ? 104 : 120),
                        menu.synthesis ? 80 : 88, 20)
                    .build());
    }

    private void send(int button) {
        // While a research batch is in progress, the action button sends the batch control id instead.
        if (button == 0 && !menu.synthesis && menu.processing() > 0) {
            button = 200;
        }
        // Without a game mode, as when not connected, the click is dropped.
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(gui, mouseX, mouseY, partialTick);
        // Texture size equals image size, so the png is drawn 1:1 from its top-left corner.
        gui.blit(
            RenderPipelines.GUI_TEXTURED,
            texture,
            leftPos,
            topPos,
            0.0F,
            0.0F,
            imageWidth,
            imageHeight,
            imageWidth,
            imageHeight);
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor gui, Slot slot, int x, int y) {
        // Only an empty synthesis output slot shows the preview as a fake item; the real slot keeps
        // its vanilla behavior.
        if (menu.synthesis && slot.container == menu.output && !slot.hasItem() && !menu.preview().isEmpty()) {
            // The last argument is derived from the slot position: a slot at (10, 20) gives 10 +
            // 20 * 232 = 4650.
            gui.fakeItem(menu.preview(), slot.x, slot.y, slot.x + slot.y * imageWidth);
        } else {
            super.extractSlot(gui, slot, x, y);
        }
    }

    private void fitted(GuiGraphicsExtractor gui, Component value, int center, int y, int width, int color) {
        // Shrinks, never enlarges: text 300 wide in a 214 box scales by 0.713, text 100 wide stays
        // at 1; Math.max avoids dividing by zero on empty text.
        float scale = Math.min(1f, (float) width / Math.max(1, font.width(value)));
        gui.pose().pushMatrix();
        // Translating to the centre before scaling keeps shrunken text centred, since the -width/2
        // offset is scaled with it.
        gui.pose().translate(center, y);
        gui.pose().scale(scale, scale);
        gui.text(font, value, -font.width(value) / 2, 0, color);
        gui.pose().popMatrix();
    }

    protected void extractLabels(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        gui.text(font, title, 8, 6, 0xFFEDF2F2);
        if (!menu.synthesis) {
            // The prompt shows only while input slot 0 is empty and processing is below 3; from 3
            // on the family name shows even with an empty slot.
            fitted(
                gui,
                Component.literal(
                    menu.inputs.getItem(0).isEmpty() && menu.processing() < 3 ? "Insert research source" : menu.family().name()),
                116,
                27,
                214,
                0xFF8FDDD5);
            gui.text(font, Component.translatable("gui.fenvilia.research.source"), 35, 47, 0xFFB8C7CA);
            gui.text(font, Component.translatable("gui.fenvilia.research.reagent"), 100, 47, 0xFFB8C7CA);
            // In fixed-reagent mode the reagent id string is resolved through the item registry to
            // show its name; otherwise the masked string is shown.
            boolean fixed = menu.family().research().mode() == SerumResearch.Mode.FIXED_REAGENT;
            fitted(
                gui,
                fixed
                    ? new ItemStack(BuiltInRegistries.ITEM.getValue(
                            Identifier.parse(menu.family().research().reagent()))).getHoverName()
                    : Component.literal(menu.masked()),
                116,
                96,
                210,
                0xFFE2BF7B);
        } else {
            // In synthesis, nothing beyond the title is drawn until a preview exists.
            if (!menu.preview().isEmpty()) {
                fitted(gui, menu.preview().getHoverName(), 116, 26, 214, 0xFF8FDDD5);
                if (!menu.masked().isEmpty()) {
                    fitted(gui, Component.literal(menu.masked()), 186, 85, 82, 0xFFE2BF7B);
                }
            }
        }
        // A processing value of 3 or more takes precedence over the status message; both use the
        // same line at y 145.
        if (!menu.synthesis && menu.processing() >= 3) {
            fitted(
                gui,
                Component.literal(menu.processing() == 4 ? "Processing finished" : menu.remainingSeconds() + " seconds remaining"),
                116,
                145,
                214,
                0xFF9CDD90);
        } else if (menu.status() >= 2) {
            // Indexed by status, so only statuses 2 through 7 have keys here; status 4 yields
            // "gui.fenvilia.research.wrong".
            String[] keys = {"", "", "locked", "full", "wrong", "complete", "no_reagents", "invalid"};
            Component message = Component.translatable("gui.fenvilia.research." + keys[menu.status()]);
            if (!menu.synthesis && menu.status() == 2 && menu.family().research().mode() == SerumResearch.Mode.FIXED_REAGENT) {
                message = Component.literal("Verify the preceding serum result first");
            }
            fitted(
                gui,
                message,
                116,
                145,
                214,
                menu.status() == 5 ? 0xFF9CDD90 : 0xFFEDA992);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Base rule: synthesis needs a preview, research needs both input slots filled.
        action.active =
            menu.synthesis
                ? !menu.preview().isEmpty()
                : !menu.inputs.getItem(0).isEmpty() && !menu.inputs.getItem(1).isEmpty();
        if (!menu.synthesis && menu.processing() > 0) {
            action.setMessage(
                Component.literal(
                    menu.processing() == 4 ? "Collect serum" : "Start batch"));
            // Since && binds tighter than ||, processing 4 always enables the button, processing 1
            // enables it only with both inputs, and 2 or 3 disable it.
            action.active =
                menu.processing() == 4 || menu.processing() == 1 && action.active;
        } else {
            // Restoring the caption each frame undoes the batch captions once processing returns
            // to 0.
            action.setMessage(
                menu.synthesis
                    ? Component.translatable("gui.fenvilia.research.craft")
                    : Component.translatable("gui.fenvilia.research.experiment"));
        }
        // Button state is set before super so this frame draws current values; the tooltip comes
        // last so it draws on top.
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
        extractTooltip(gui, mouseX, mouseY);
    }
}
