/*
 * Client screen for the AI terminal: it shows synced counters for the linked storage and
 * production queue, and it edits the workspace size for the inserted AI chip. The three digit
 * fields are filled once from the server's size values, and Apply area sends them as action 3
 * together with the chip's identity id. Link implant sends action 4, and its label follows synced
 * value 13. On each frame, extractRenderState fills the fields if needed and enables the controls
 * only for the chip's owner.
 */
package net.fenvilia.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.ai.AITerminalNetwork;
import net.fenvilia.ai.AIWorkspace;
import net.fenvilia.ai.TerminalMenu;

public final class AITerminalScreen extends TextEntryContainerScreen<TerminalMenu> {
    private EditBox widthBox;
    private EditBox heightBox;
    private EditBox depthBox;
    private Button apply;
    private Button access;
    private Button link;
    private boolean filled;
    /**
     * Message shown under the fields; it holds the error text from a rejected Apply area.
     */
    public String status = "";

    public AITerminalScreen(TerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 330, 248);
    }

    /**
     * Accepts only up to three digits, so parsing never overflows. An empty field is still
     * possible and makes draft throw.
     */
    private EditBox field(int x, String hint) {
        EditBox box = addRenderableWidget(new EditBox(font, leftPos + x, topPos + 80,
                64, 18, Component.literal(hint)));
        box.setMaxLength(3);
        box.setFilter(value -> value.matches("[0-9]*"));
        return box;
    }

    @Override
    protected void init() {
        super.init();
        // Reset on every init, so rebuilding the screen fills the fields from the server values
        // again, replacing anything typed.
        filled = false;
        widthBox = field(8, "Width");
        heightBox = field(80, "Height");
        depthBox = field(152, "Depth");
        // A NumberFormatException from an empty field is an IllegalArgumentException, so it is
        // caught here and its message goes to status.
        apply = addRenderableWidget(Button.builder(Component.literal("Apply area"), b -> {
            try {
                AIWorkspace workspace = draft();
                ClientPacketDistributor.sendToServer(new AITerminalNetwork.Action(menu.containerId,
                        menu.chip().get(AIComponents.IDENTITY.get()).id().toString(), 3,
                        "", workspace.width(), workspace.height(), workspace.depth()));
            } catch (IllegalArgumentException exception) { status = exception.getMessage(); }
        }).bounds(leftPos + 8, topPos + 108, 102, 20).build());
        access = addRenderableWidget(Button.builder(Component.literal("Access"),
                b -> AIAccessScreen.open(this)).bounds(leftPos + 120, topPos + 108, 96, 20).build());
        // Sends nothing while no identity is on the chip.
        link = addRenderableWidget(Button.builder(Component.literal("Link implant"), b -> {
            AIIdentity identity = menu.chip().get(AIComponents.IDENTITY.get());
            if (identity != null) ClientPacketDistributor.sendToServer(new AITerminalNetwork.Action(
                    menu.containerId, identity.id().toString(), 4, "", 0, 0, 0));
        }).bounds(leftPos + 222, topPos + 108, 100, 20).build());
    }

    private void initialValues() {
        // Fills the fields once from synced menu values when the server reports a size, so typed
        // values are not overwritten.
        if (!filled && menu.value(0) > 0) {
            filled = true;
            widthBox.setValue(Integer.toString(menu.value(0)));
            heightBox.setValue(Integer.toString(menu.value(1)));
            depthBox.setValue(Integer.toString(menu.value(2)));
        }
    }

    /**
     * Throws IllegalArgumentException on an empty field and on any size that the AIWorkspace
     * constructor rejects.
     */
    public AIWorkspace draft() {
        return new AIWorkspace(Integer.parseInt(widthBox.getValue()),
                Integer.parseInt(heightBox.getValue()), Integer.parseInt(depthBox.getValue()));
    }

    /**
     * Falls back to the default workspace size whenever the typed size cannot be built, so a box
     * can always be shown.
     */
    public AABB preview() {
        try { return draft().bounds(menu.pos); }
        catch (IllegalArgumentException exception) { return AIWorkspace.DEFAULT.bounds(menu.pos); }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Draws the whole frame, the title band and a dark well behind each slot.
        g.fill(leftPos, topPos, leftPos + 330, topPos + 248, 0xff151c20);
        g.fill(leftPos + 1, topPos + 1, leftPos + 329, topPos + 18, 0xff253941);
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x, y = topPos + slot.y;
            g.fill(x - 1, y - 1, x + 17, y + 17, 0xff536268);
            g.fill(x, y, x + 16, y + 16, 0xff0e1417);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, 8, 6, 0xffe1f0f1);
        AIIdentity identity = menu.chip().get(AIComponents.IDENTITY.get());
        g.text(font, Component.literal(identity == null
                ? "Insert your bound AI Chip" : identity.name() + " · " + identity.roleLabel()),
                8, 26, identity == null ? 0xffaebdc3 : 0xff000000 | identity.color());
        // A non-zero value 6 means mapping is still running, and the container and machine counts
        // are shown only once it is zero.
        g.text(font, Component.literal(menu.value(6) > 0 ? "Mapping loaded storage…"
                : "Connected: " + menu.value(3) + " containers, "
                + menu.value(4) + " machines"), 8, 43, 0xffaebdc3);
        g.text(font, Component.literal(menu.value(5) + " crafting tables  ·  " + menu.value(7)
                + " unloaded chunks"), 8, 56, 0xffaebdc3);
        g.text(font, Component.literal("Width          Height          Depth"), 8, 70, 0xffd8e4e8);
        g.text(font, Component.literal("AI Chip"), 270, 25, 0xffd8e4e8);
        // The job and step counts appear only when value 9 is non-zero, and the processing count
        // only when value 12 is positive.
        g.text(font, Component.literal(menu.value(9) == 0 ? "Production queue: empty"
                : "Production queue: " + menu.value(9) + " jobs · " + menu.value(10) + "/"
                + menu.value(11) + " steps" + (menu.value(12) > 0 ? " · "
                + menu.value(12) + " processing" : "")),
                8, 152, 0xffaebdc3);
        // The server's mapping limit flag takes priority over status, and the text wraps at 310
        // pixels with at most two lines shown.
        String message = menu.value(8) > 0 ? "256-block limit reached; mapping is incomplete." : status;
        List<FormattedCharSequence> lines = font.split(Component.literal(message), 310);
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            g.text(font, lines.get(i), 8, 132 + i * font.lineHeight, 0xffd9c28a);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                   float partialTick) {
        initialValues();
        boolean owner = minecraft.player != null
                && AIComponents.ownedBy(menu.chip(), minecraft.player.getUUID());
        // Buttons and fields are disabled for anyone who does not own the chip, including when
        // there is no player.
        access.active = apply.active = link.active = owner;
        link.setMessage(Component.literal(menu.value(13) == 1 ? "Unlink implant" : "Link implant"));
        widthBox.active = heightBox.active = depthBox.active = owner;
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        extractTooltip(g, mouseX, mouseY);
    }
}
