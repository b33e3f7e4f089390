// Stand-in for Minecraft's FogData: only the members Fenvilia uses.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

/** The fog of a frame: its colour and distances. */
public class FogData {
    public Vector4f color = new Vector4f(0F, 0F, 0F, 1F);
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
}
