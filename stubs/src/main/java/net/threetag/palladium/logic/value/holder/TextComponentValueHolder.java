// Stand-in for Palladium's TextComponentValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;

/** A text that may later depend on the context; the stand-in holds a fixed text. */
public class TextComponentValueHolder {
    /** The text in the context; the stand-in's text is fixed. */
    public Component get(net.threetag.palladium.logic.context.DataContext context) {
        return text;
    }


    /** Reads the text as a plain string. */
    public static final Codec<TextComponentValueHolder> CODEC = Codec.STRING.xmap(text -> new TextComponentValueHolder(Component.literal(text)),
            holder -> holder.text.getString());

    private final Component text;

    public TextComponentValueHolder(Component text) {
        this.text = text;
    }
}
