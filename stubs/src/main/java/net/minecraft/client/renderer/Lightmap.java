// Stand-in for Minecraft's Lightmap: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class Lightmap {
}
