// Stand-in for Minecraft's LocalPlayer: only the members Fenvilia uses.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    /** The movement keys read this tick. */
    public ClientInput input = new ClientInput();

}
