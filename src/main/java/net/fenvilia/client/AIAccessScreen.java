/*
 * A client screen that manages which players share one AI chip identity, opened over a terminal or
 * development screen and reusing that screen's open container menu. Opening it sends operation 0
 * with an empty target. Grant sends operation 1 with the typed name, and each Revoke row sends
 * operation 2 with that member's uuid. The server's reply arrives through the static receive,
 * which replaces the member list and status and rebuilds the revoke rows. Members are listed three
 * per page, and the page is clamped each time the rows are rebuilt.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.fenvilia.ai.AIAccess;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AITerminalNetwork;
import net.fenvilia.ai.DevelopmentMenu;
import net.fenvilia.ai.TerminalMenu;

public final class AIAccessScreen extends TextEntryContainerScreen<AbstractContainerMenu> {

    private final AbstractContainerScreen<?> parent;
    private final String identity;
    private EditBox name;

    private List<AIAccess.Member> members = List.of();
    private String status = "";
    private int page; // page index (3 members per page)
    /**
     * Holds only the revoke buttons currently added, so rebuildRows can swap them out without
     * touching the name box or the fixed buttons.
     */
    private final List<Button> rows = new ArrayList<>();

    public AIAccessScreen(AbstractContainerScreen<?> parent) {
        super(parent.getMenu(), Minecraft.getInstance().player.getInventory(), Component.literal("AI access"), 330, 248);
        this.parent = parent;
        // A TerminalMenu supplies its chip; any other menu is cast to DevelopmentMenu and its
        // source slot 0 is used. The chip must carry an IDENTITY component, because id() is called
        // on the result without a check.
        ItemStack chip = menu instanceof TerminalMenu m ? m.chip() : ((DevelopmentMenu) menu).source.getItem(0);
        this.identity = chip.get(AIComponents.IDENTITY.get()).id().toString();
    }

    public static void open(AbstractContainerScreen<?> parent) {
        AIAccessScreen screen = new AIAccessScreen(parent);
        Minecraft.getInstance().setScreen(screen);
        // The screen is installed before the request goes out, so that receive finds it as the
        // current screen when the reply comes back.
        screen.send(0, "");
    }

    private void send(int operation, String target) {
        ClientPacketDistributor.sendToServer(
                new AITerminalNetwork.Action(menu.containerId, identity, operation, target, 0, 0, 0));
    }

    public static void receive(AITerminalNetwork.Reply reply) {
        Minecraft mc = Minecraft.getInstance();
        // A reply is applied only while the current screen still shows the same container id, so a
        // reply for a closed or replaced container is ignored.
        if (mc.screen instanceof AIAccessScreen screen && screen.menu.containerId == reply.menu()) {
            screen.members = reply.members();
            screen.status = reply.status();
            screen.rebuildRows();
        } else if (mc.screen instanceof AITerminalScreen terminal
                && terminal.getMenu().containerId == reply.menu()) {
            // A terminal screen takes only the status text from the reply, not the member list.
            terminal.status = reply.status();
        }
    }

    @Override
    protected void init() {
        super.init();
        name = addRenderableWidget(new EditBox(this.font, leftPos + 8, topPos + 28, 158, 18, Component.literal("Player name")));
        name.setMaxLength(16);
        name.setHint(Component.literal("Player name"));
        addRenderableWidget(Button.builder(Component.literal("Grant"),
                b -> send(1, name.getValue())).bounds(leftPos + 174, topPos + 27, 62, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(leftPos + 260, topPos + 5, 62, 20).build());
        addRenderableWidget(Button.builder(Component.literal("<"), b -> { page = Math.max(0, page - 1); rebuildRows(); })
                .bounds(leftPos + 8, topPos + 130, 30, 20).build());
        // The page advances only when a further member exists: with 7 members on page 1, (1 + 1) *
        // 3 = 6 < 7 moves to page 2, and on page 2, 9 < 7 stops.
        addRenderableWidget(Button.builder(Component.literal(">"), b -> { if ((page + 1) * 3 < members.size()) page++; rebuildRows(); })
                .bounds(leftPos + 44, topPos + 130, 30, 20).build());
        rebuildRows();
    }

    private void rebuildRows() {
        for (Button row : rows) removeWidget(row);
        rows.clear();
        // Clamps the page to the last page that has members: 7 members give (7 - 1) / 3 = 2, and 0
        // members give page 0. This keeps the page valid after a revoke shrinks the list.
        page = Math.min(page, Math.max(0, (members.size() - 1) / 3));
        for (int n = 0; n < 3; n++) {
            int i = page * 3 + n;
            if (i >= members.size()) break;
            AIAccess.Member member = members.get(i);
            // Each row captures its own member, so its Revoke button sends that member's uuid even
            // after the list is replaced.
            rows.add(addRenderableWidget(Button.builder(Component.literal("Revoke " + member.name()),
                    b -> send(2, member.uuid()))
                    .bounds(leftPos + 8, topPos + 54 + n * 23, 228, 20).build()));
        }
    }

    @Override
    public void onClose() {
        // Back returns to the parent screen instead of closing the container, so the shared menu
        // stays open.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    protected void containerTick() {
        // If the player's open container is no longer this menu, the whole GUI closes rather than
        // returning to the parent.
        if (minecraft.player == null || minecraft.player.containerMenu != menu) minecraft.setScreen(null);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractBackground(g, x, y, partial);
        g.fill(leftPos, topPos, leftPos + 330, topPos + 248, 0xFF151C20);
        g.fill(leftPos + 1, topPos + 1, leftPos + 329, topPos + 23, 0xFF253941);
        for (Slot slot : menu.slots) {
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF536268);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF0E1417);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        g.text(this.font, title, 8, 7, 0xFFE1F0F1);
        g.text(this.font, Component.literal("Shared: " + members.size() + "   Page " + (page + 1)), 8, 119, 0xFFAEBDC3);
        List<FormattedCharSequence> lines = this.font.split(Component.literal(status), 310);
        // Only the first line of the status is drawn after wrapping it to 310 px, so longer text
        // is cut off.
        for (int i = 0; i < Math.min(1, lines.size()); i++) {
            g.text(this.font, lines.get(i), 8, 153, 0xFFD9C28A);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractRenderState(g, x, y, partial);
        extractTooltip(g, x, y);
    }
}
