// Stand-in for Minecraft's GlobalSettingsUniform: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.Vec3;

/** Values every shader reads: screen size, glint, game time, camera position. */
public class GlobalSettingsUniform {
    private int width;
    private int height;
    private long gameTime;
    private Vec3 cameraPos = Vec3.ZERO;

    public void update(int width, int height, double glintStrength, long gameTime, DeltaTracker delta, int menuBlur, Vec3 cameraPos,
                       boolean useRgss) {
        // Keeps four values; uploads no shader buffer.
        this.width = width;
        this.height = height;
        this.gameTime = gameTime;
        this.cameraPos = cameraPos;
    }
}
