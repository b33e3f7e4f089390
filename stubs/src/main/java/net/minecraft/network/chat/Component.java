// Stand-in for Minecraft's Component: only the members Fenvilia uses.
package net.minecraft.network.chat;

import java.util.List;

/** A chat text: literal or translatable, with a style and appended siblings. */
public interface Component extends com.mojang.brigadier.Message {
    /** The plain text, siblings included (a translatable shows its translation, or its key and arguments when it has none). */
    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    /** A mutable copy with the same text, style and siblings. */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
