// Stand-in for Minecraft's CameraRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as the frame sees it. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
