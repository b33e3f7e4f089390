// Stand-in for Palladium's ModeSwitchOverlay: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.hud;

public class ModeSwitchOverlay {
}
