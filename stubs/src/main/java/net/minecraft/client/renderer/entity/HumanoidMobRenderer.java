// Stand-in for Minecraft's HumanoidMobRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

public class HumanoidMobRenderer<T, U, V> {
}
