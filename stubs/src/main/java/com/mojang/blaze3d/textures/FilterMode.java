// Stand-in for Blaze3D's FilterMode: only the members Fenvilia uses.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
