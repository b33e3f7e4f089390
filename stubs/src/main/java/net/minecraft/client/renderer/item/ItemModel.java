// Stand-in for Minecraft's ItemModel: only the members Fenvilia uses.
package net.minecraft.client.renderer.item;

public class ItemModel {
}
