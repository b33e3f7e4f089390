// Stand-in for Minecraft's BlockEntityRenderDispatcher: only the members Fenvilia uses.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.phys.Vec3;

/** Draws block entities for the camera set last. */
public class BlockEntityRenderDispatcher {
    private Vec3 cameraPos = Vec3.ZERO;

    public void prepare(Vec3 cameraPos) {
        this.cameraPos = cameraPos;
    }
}
