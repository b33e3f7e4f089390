// Stand-in for Palladium's UiLayout: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.layout;

public class UiLayout {
}
