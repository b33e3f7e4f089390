// Stand-in for Minecraft's ClientboundSetActionBarTextPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetActionBarTextPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    private final net.minecraft.network.chat.Component text;

    /** Shows the text above the hotbar. */
    public ClientboundSetActionBarTextPacket(net.minecraft.network.chat.Component text) {
        this.text = text;
    }

    /** The text shown. */
    public net.minecraft.network.chat.Component text() {
        return text;
    }
}
