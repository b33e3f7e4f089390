// Stand-in for Palladium's DefaultPowerLayout: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.layout;

public class DefaultPowerLayout {
}
