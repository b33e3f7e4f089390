// Stand-in for Palladium's ModeSwitchMenu: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

public class ModeSwitchMenu {
}
