// Stand-in for Palladium's UiBackground: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.background;

public class UiBackground {
    public static class Codecs {
    }
}
