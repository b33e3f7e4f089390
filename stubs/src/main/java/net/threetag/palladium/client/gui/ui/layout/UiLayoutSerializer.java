// Stand-in for Palladium's UiLayoutSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.layout;

import net.threetag.palladium.documentation.Documented;

/** Reads one kind of UI layout from JSON. */
public abstract class UiLayoutSerializer<T extends UiLayout> implements Documented<UiLayout, T> {
}
