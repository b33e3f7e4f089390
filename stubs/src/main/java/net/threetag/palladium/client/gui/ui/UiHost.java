// Stand-in for Palladium's UiHost: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui;

public class UiHost {
}
