// Stand-in for Minecraft's Button: only the members Fenvilia uses.
package net.minecraft.client.gui.components;

public class Button extends net.minecraft.client.gui.components.AbstractWidget {
    public static class OnPress {
    }
}
