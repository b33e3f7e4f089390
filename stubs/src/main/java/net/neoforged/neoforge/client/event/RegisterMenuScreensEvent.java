// Stand-in for NeoForge's RegisterMenuScreensEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Collects the screen constructor of each menu type. */
public class RegisterMenuScreensEvent {
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();

    public <M extends AbstractContainerMenu, U extends net.minecraft.client.gui.screens.Screen> void register(
            MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> constructor) {
        // A second constructor for a menu type replaces the first here, unlike NeoForge, which
        // throws IllegalStateException on the duplicate.
        screens.put(type, constructor);
    }

    public MenuScreens.ScreenConstructor<?, ?> get(MenuType<?> type) {
        return screens.get(type);
    }
}
