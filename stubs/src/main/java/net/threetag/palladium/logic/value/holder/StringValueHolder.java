// Stand-in for Palladium's StringValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;

public class StringValueHolder {
    /** A fixed string, or a dynamic value read as a string each time. */
    public static final Codec<StringValueHolder> CODEC = Codec.either(Codec.STRING, Value.CODEC).xmap(
            either -> either.map(StringValueHolder::new, StringValueHolder::new),
            holder -> holder.dynamic == null ? Either.left(holder.value) : Either.right(holder.dynamic));

    private final String value;
    private final Value dynamic;

    private StringValueHolder(String value) {
        this.value = value;
        this.dynamic = null;
    }

    private StringValueHolder(Value dynamic) {
        this.value = "";
        this.dynamic = dynamic;
    }

    /** The string in this context. */
    public String get(DataContext context) {
        if (this.dynamic == null) return this.value;
        return String.valueOf(this.dynamic.get(context));
    }
}
