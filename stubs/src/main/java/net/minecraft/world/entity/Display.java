// Stand-in for Minecraft's Display: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Display extends net.minecraft.world.entity.Entity {
    public static class BlockDisplay {
    }
    public static class TextDisplay {
    }
}
