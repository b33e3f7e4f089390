// Stand-in for Minecraft's ObjectiveCriteria: only the members Fenvilia uses.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static class RenderType {
    }
}
