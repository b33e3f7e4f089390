// Stand-in for Minecraft's Model: only the members Fenvilia uses.
package net.minecraft.client.model;

public class Model<S> {
    public static class Simple {
    }
}
