// Stand-in for Palladium's PowerUiScreen: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.power;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.client.gui.ui.UiHost;
import net.threetag.palladium.client.gui.ui.layout.UiLayout;
import net.threetag.palladium.power.PowerInstance;

/** The screen showing one power with its layout. */
public class PowerUiScreen extends Screen implements UiHost {
    private final PowerInstance powerInstance;
    private final UiLayout layout;

    public PowerUiScreen(PowerInstance powerInstance, UiLayout layout) {
        super(Component.empty());
        this.powerInstance = powerInstance;
        this.layout = layout;
    }

    public PowerInstance getPowerInstance() {
        return powerInstance;
    }

    public UiLayout getLayout() {
        return layout;
    }
}
