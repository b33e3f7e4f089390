// Stand-in for Minecraft's CompareOp: only the members Fenvilia uses.
package com.mojang.blaze3d.platform;

public class CompareOp {
}
