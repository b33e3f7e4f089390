// Stand-in for Minecraft's ArmorModelSet: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

public class ArmorModelSet<T> {
}
