// Stand-in for Palladium's UiHost: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui;

/** A screen that hosts a UI layout's widgets. */
public interface UiHost {
}
