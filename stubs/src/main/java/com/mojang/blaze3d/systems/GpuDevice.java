// Stand-in for Blaze3D's GpuDevice: only the members Fenvilia uses.
package com.mojang.blaze3d.systems;

/** The graphics device; the stand-in reports OpenGL's -1..1 depth range. */
public class GpuDevice {
    public boolean isZZeroToOne() {
        return false;
    }
}
