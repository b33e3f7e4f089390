// Stand-in for Minecraft's ClientInput: only the members Fenvilia uses.
package net.minecraft.client.player;

public class ClientInput {
}
