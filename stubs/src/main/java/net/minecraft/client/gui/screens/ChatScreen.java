// Stand-in for Minecraft's ChatScreen: only the members Fenvilia uses.
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {
    public ChatScreen(net.minecraft.network.chat.Component title) {
        super(title);
    }
}
