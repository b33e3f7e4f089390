// Stand-in for Palladium's IntValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;

public class IntValueHolder {

    public static final IntValueHolder ZERO = new IntValueHolder(0);
    public static final Codec<IntValueHolder> CODEC = codec(Codec.INT);

    private final int value;
    private final Value dynamic;

    /** A fixed number. */
    public IntValueHolder(int value) {
        this.value = value;
        this.dynamic = null;
    }

    /** A number read from a dynamic value each time. */
    private IntValueHolder(Value dynamic) {
        this.value = 0;
        this.dynamic = dynamic;
    }

    /** Whether the number comes from a dynamic value rather than a constant. */
    public boolean isDynamic() {
        return this.dynamic != null;
    }

    /** The codec of a holder whose number is read with {@code numberCodec} (e.g. a ranged codec). */
    public static Codec<IntValueHolder> codec(Codec<Integer> numberCodec) {
        return Codec.either(numberCodec, Value.CODEC).xmap(
                either -> either.map(IntValueHolder::new, IntValueHolder::new),
                holder -> holder.dynamic == null ? Either.left(holder.value) : Either.right(holder.dynamic));
    }

    /** The number in this context (a dynamic value that gives no number counts as 0). */
    public int get(DataContext context) {
        if (this.dynamic == null) return this.value;
        Object result = this.dynamic.get(context);
        if (result instanceof Number number) return number.intValue();
        if (result instanceof Boolean bool) return bool ? 1 : 0;
        if (result instanceof String text) {
            try {
                return (int) Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

}
