// Stand-in for Minecraft's Camera: only the members Fenvilia uses.
package net.minecraft.client;

public class Camera {
}
