// Stand-in for Palladium's UiLayoutSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.layout;

public class UiLayoutSerializer<T> {
}
