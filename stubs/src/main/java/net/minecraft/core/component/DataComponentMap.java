// Stand-in for Minecraft's DataComponentMap: only the members Fenvilia uses.
package net.minecraft.core.component;

public class DataComponentMap {
    public static class Builder {
    }
}
