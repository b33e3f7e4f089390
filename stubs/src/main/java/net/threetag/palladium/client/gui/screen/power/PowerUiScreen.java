// Stand-in for Palladium's PowerUiScreen: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.power;

public class PowerUiScreen {
}
