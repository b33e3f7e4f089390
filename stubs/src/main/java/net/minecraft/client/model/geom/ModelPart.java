// Stand-in for Minecraft's ModelPart: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

public class ModelPart {
    public static class Cube {
    }
}
