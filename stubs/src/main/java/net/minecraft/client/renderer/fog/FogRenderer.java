// Stand-in for Minecraft's FogRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
    public static class FogMode {
    }
}
