// Stand-in for Minecraft's EditBox: only the members Fenvilia uses.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
}
