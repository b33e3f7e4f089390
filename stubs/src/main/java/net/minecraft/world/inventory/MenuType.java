// Stand-in for Minecraft's MenuType: only the members Fenvilia uses.
package net.minecraft.world.inventory;

/** A kind of menu, with how a client makes one from its id and the player's inventory. */
public class MenuType<T extends AbstractContainerMenu> {
    /** The menu of a 27-slot container (a barrel); the client's copy holds an empty container until the server's contents arrive. */
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", (id, inventory) -> ChestMenu.threeRows(id, inventory, new net.minecraft.world.SimpleContainer(27)));

    /** A dispenser's menu; the client's copy holds an empty container until the server's contents arrive. */
    public static final MenuType<DispenserMenu> GENERIC_3x3 = register("generic_3x3", (id, inventory) -> new DispenserMenu(id, inventory, new net.minecraft.world.SimpleContainer(9)));

    /** A villager's trades; the client's copy has none. */
    public static final MenuType<MerchantMenu> MERCHANT = register("merchant", (id, inventory) -> new MerchantMenu(id, inventory, null));

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> constructor) {
        MenuType<T> type = new MenuType<>(constructor);
        net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.MENU).register(net.minecraft.resources.Identifier.withDefaultNamespace(name), type);
        return type;
    }
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    /** Makes a menu of this type. */
    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** Makes a menu of this type on the client, reading the extra data the server wrote when it opened the menu. */
    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf data) {
        if (constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> factory) return factory.create(containerId, inventory, data);
        return constructor.create(containerId, inventory);
    }

    /** Makes a menu from its id and the player's inventory. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory inventory);
    }
}
