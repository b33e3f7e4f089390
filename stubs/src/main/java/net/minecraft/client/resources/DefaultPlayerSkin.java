// Stand-in for Minecraft's DefaultPlayerSkin: only the members Fenvilia uses.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
