// Stand-in for Minecraft's FilterMode: only the members Fenvilia uses.
package com.mojang.blaze3d.textures;

public class FilterMode {
}
