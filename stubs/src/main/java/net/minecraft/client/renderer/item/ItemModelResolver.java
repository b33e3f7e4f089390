// Stand-in for Minecraft's ItemModelResolver: only the members Fenvilia uses.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
