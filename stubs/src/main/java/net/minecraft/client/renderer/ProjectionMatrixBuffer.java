// Stand-in for Minecraft's ProjectionMatrixBuffer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class ProjectionMatrixBuffer {
}
