// Stand-in for Palladium's RepeatingTextureBackground: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.background;

public class RepeatingTextureBackground {
}
