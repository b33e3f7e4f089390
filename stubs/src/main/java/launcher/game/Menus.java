// Part of the stand-in host: the menus the server opens, the client's screens for them, and the player's clicks in them.
package launcher.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * The client's end of the menus the server opens: in single-player the screen registered for the
 * menu's type is built from the bytes the server wrote, as the network carries them, and opened
 * (the host prints {@code Screen: <class> "<title>"}); a dedicated server has no client, so only
 * the title is kept; the client's menu then takes the slots and data the server's menu sends. Also
 * the player's clicks, buttons and closing, sent to the server as the client sends them.
 */
final class Menus implements ServerGamePacketListenerImpl.ClientScreens {
    /** The screens the client registered for menu types, or null on a dedicated server. */
    private final RegisterMenuScreensEvent screens;
    /** What the client is still to handle, in order, as the network would deliver it after the server's work. */
    private final List<Runnable> pending = new ArrayList<>();
    private int containerId = -1;
    private Component title = Component.empty();

    Menus(RegisterMenuScreensEvent screens) {
        this.screens = screens;
    }

    @Override
    public void open(int id, MenuType<?> type, Component menuTitle, byte[] data) {
        containerId = id;
        title = menuTitle;
        if (screens != null) pending.add(() -> openScreen(id, type, menuTitle, data));
    }

    @Override
    public void close(int id) {
        if (id == containerId) containerId = -1;
        if (screens != null) pending.add(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player.containerMenu == null || minecraft.player.containerMenu.containerId != id) return;
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
            minecraft.setScreen(null);
        });
    }

    @Override
    public void update(int id, List<ItemStack> items, ItemStack carried, int[] data) {
        if (screens != null) pending.add(() -> {
            AbstractContainerMenu menu = Minecraft.getInstance().player.containerMenu;
            if (menu == null || menu.containerId != id) return;
            // The state id is always 0 here, where the game's client passes the state id that the
            // server's content packet carries.
            menu.initializeContents(0, items, carried);
            for (int i = 0; i < data.length; i++) menu.setData(i, data[i]);
        });
    }

    /** Runs what the client has received. */
    void deliver() {
        while (!pending.isEmpty()) pending.removeFirst().run();
    }

    /** The client builds the menu from the server's bytes and opens the screen registered for its type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openScreen(int id, MenuType<?> type, Component menuTitle, byte[] data) {
        Minecraft minecraft = Minecraft.getInstance();
        MenuScreens.ScreenConstructor constructor = screens.get(type);
        if (constructor == null) {
            System.out.println("No screen is registered for menu type " + typeName(type));
            return;
        }
        try {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(data), minecraft.player.registryAccess());
            AbstractContainerMenu menu = type.create(id, minecraft.player.getInventory(), buffer);
            Screen screen = constructor.create(menu, minecraft.player.getInventory(), menuTitle);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(screen);
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + menuTitle.getString() + "\"");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("The screen for menu type " + typeName(type) + " failed to open:");
            e.printStackTrace(System.out);
        }
    }

    /** Prints the player's open menu as the server has it: its title and each slot that holds something. */
    void print(ServerPlayer player) {
        AbstractContainerMenu menu = open(player);
        player.sendSystemMessage(Component.literal("Menu " + typeName(menu.getType()) + " \"" + title.getString() + "\":"));
        for (Slot slot : menu.slots) {
            if (slot.hasItem()) player.sendSystemMessage(Component.literal("  " + slot.index + ": " + PlayerInput.stack(slot.getItem())));
        }
        if (!menu.getCarried().isEmpty()) player.sendSystemMessage(Component.literal("  carried: " + PlayerInput.stack(menu.getCarried())));
        if (menu instanceof net.minecraft.world.inventory.MerchantMenu merchant) {
            for (int i = 0; i < merchant.getOffers().size(); i++) player.sendSystemMessage(Component.literal("  trade " + i + ": " + merchant.getOffers().get(i)));
        }
    }

    /** A left click on a slot, or a shift-click (quick move). */
    void click(ServerPlayer player, int slot, boolean shift) {
        AbstractContainerMenu menu = open(player);
        if (slot >= menu.slots.size()) throw new PlayerInput.Refused("The menu has slots 0 to " + (menu.slots.size() - 1));
        player.connection.handleContainerClick(new ServerboundContainerClickPacket(slot, 0, shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP));
    }

    /** A button of the screen that presses the menu's button {@code button}. */
    void button(ServerPlayer player, int button) {
        player.connection.handleContainerButtonClick(open(player).containerId, button);
    }

    /** The player closes the screen: on the client, then the server closes the menu. */
    void close(ServerPlayer player) {
        AbstractContainerMenu menu = open(player);
        Minecraft minecraft = screens == null ? null : Minecraft.getInstance();
        if (minecraft != null && minecraft.screen != null) {
            minecraft.screen.onClose();
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
            minecraft.setScreen(null);
        }
        player.connection.handleContainerClose(menu.containerId);
    }

    private static AbstractContainerMenu open(ServerPlayer player) {
        if (player.containerMenu == player.inventoryMenu) throw new PlayerInput.Refused("No menu is open");
        return player.containerMenu;
    }

    private static String typeName(MenuType<?> type) {
        var id = type == null ? null : Registry.forKey(Registries.MENU).getKey(type);
        return id == null ? "(unregistered)" : id.toString();
    }
}
