// Stand-in for Minecraft's VertexConsumer: only the members Fenvilia uses.
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
