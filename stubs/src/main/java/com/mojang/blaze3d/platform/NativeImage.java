// Stand-in for Minecraft's NativeImage: only the members Fenvilia uses.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
