// Stand-in for Blaze3D's ProjectionType: only the members Fenvilia uses.
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE, ORTHOGRAPHIC
}
