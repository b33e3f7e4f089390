/*
 * Drives a research computer screen whose state is a single server-built ComputerPage rather than
 * item slots. The server opens the menu with a page; the client builds its copy from the page in
 * the opening buffer. Button clicks reach clickMenuButton on the server, which rebuilds the page
 * through ResearchComputerData and pushes it to the client. The payload handler registered in
 * register then swaps it into the open menu.
 */
package net.fenvilia.research;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.registry.FenviliaBlocks;

public final class ResearchComputerMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");

    /**
     * The client-side copy gets ContainerLevelAccess.NULL, so its block checks in stillValid fall
     * back to their default of true.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ResearchComputerMenu>> TYPE = TYPES.register("research_computer", () -> IMenuTypeExtension.create((id, inventory, buffer) -> new ResearchComputerMenu(id,
            inventory,
            ContainerLevelAccess.NULL,
            ComputerPage.read(buffer))));

    private final Player owner;
    private final Level level;
    private final ContainerLevelAccess access;
    /**
     * Not final: the server replaces it after every accepted click, and the client payload handler
     * replaces it when a matching page arrives.
     */
    private ComputerPage page;

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        // The client only accepts a page meant for the menu it currently has open.
        bus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("2").playToClient(ComputerPage.TYPE, ComputerPage.CODEC, (page, context) -> context.enqueueWork(() -> {
            // enqueueWork runs the swap on the game thread, so the menu checked here is whatever
            // is open when the work runs, not when the packet arrived.
            AbstractContainerMenu menu = context.player().containerMenu;
            if (menu instanceof ResearchComputerMenu current && current.containerId == page.container()) {
                current.page = page;
            }
        })));
    }

    public ResearchComputerMenu(int id, Inventory inventory, ContainerLevelAccess access, ComputerPage page) {
        super(TYPE.get(), id);
        owner = inventory.player;
        level = owner.level();
        this.access = access;
        this.page = page;
    }

    public ComputerPage page() {
        return page;
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Only the owning server player with this menu still open may click, so the client-side
        // copy always returns false here.
        if (player != owner || player.containerMenu != this || !(player instanceof ServerPlayer server) || !stillValid(player)) {
            return false;
        }
        int tab = page.tab();
        int selected = page.selected();
        // Buttons 0-3 switch tabs, 4 refreshes, 100+ select an entry.
        if (button >= 0 && button < 4) {
            tab = button;
            selected = 0;
        } else if (button >= 100 && button - 100 < page.entries().size()) {
            selected = button - 100;
        } else if (button != 4) {
            return false;
        }
        // A fresh page is built for this containerId so the client handler can match it to the
        // open menu.
        page = ResearchComputerData.page(server, containerId, tab, selected);
        PacketDistributor.sendToPlayer(server, page);
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // The chunk check passes by default when the access holds no position, and the final check
        // ties validity to the research computer block at that position.
        return player == owner && player.isAlive() && player.level() == level && access.evaluate(Level::hasChunkAt, true) && stillValid(access, player, FenviliaBlocks.RESEARCH_COMPUTER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }
}
