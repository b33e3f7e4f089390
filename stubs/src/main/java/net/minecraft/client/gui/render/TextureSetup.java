// Stand-in for Minecraft's TextureSetup: only the members Fenvilia uses.
package net.minecraft.client.gui.render;

public class TextureSetup {
}
