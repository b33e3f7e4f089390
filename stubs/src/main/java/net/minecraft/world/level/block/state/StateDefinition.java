// Stand-in for Minecraft's StateDefinition: only the members Fenvilia uses.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
