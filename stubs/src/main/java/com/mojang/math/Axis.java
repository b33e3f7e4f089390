// Stand-in for Minecraft's Axis: only the members Fenvilia uses.
package com.mojang.math;

public class Axis {
}
