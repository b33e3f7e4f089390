// Stand-in for Minecraft's ContextKey: only the members Fenvilia uses.
package net.minecraft.util.context;

public class ContextKey<T> {
    private final net.minecraft.resources.Identifier name;

    public ContextKey(net.minecraft.resources.Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + this.name + ">";
    }
}
