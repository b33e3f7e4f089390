// Stand-in for Minecraft's Frustum: only the members Fenvilia uses.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
