// Stand-in for Minecraft's ProjectionType: only the members Fenvilia uses.
package com.mojang.blaze3d;

public class ProjectionType {
}
