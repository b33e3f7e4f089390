// Stand-in for Minecraft's ItemTintSource: only the members Fenvilia uses.
package net.minecraft.client.color.item;

public interface ItemTintSource {
}
