// Stand-in for Minecraft's CameraRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as the frame sees it. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final org.joml.Matrix4f projectionMatrix = new org.joml.Matrix4f();
    public final org.joml.Matrix4f viewRotationMatrix = new org.joml.Matrix4f();
    public net.minecraft.client.renderer.fog.FogData fogData = new net.minecraft.client.renderer.fog.FogData();
}
