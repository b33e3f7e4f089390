/*
 * Defines a key-bind type that carries a single direction flag, up. The flag is read and written
 * through CODEC, and the type is exposed by the nested Serializer registered in FenviliaAbilities.
 */
package net.fenvilia.power.enabling;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.power.ability.keybind.KeyBindType;
import net.threetag.palladium.power.ability.keybind.KeyBindTypeSerializer;

public final class ScrollKeyBind extends KeyBindType {

    /**
     * up is required; the codec gives it no default.
     */
    public static final MapCodec<ScrollKeyBind> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.fieldOf("up").forGetter(k -> k.up)
    ).apply(i, ScrollKeyBind::new));

    public final boolean up;

    public ScrollKeyBind(boolean up) {
        this.up = up;
    }

    @Override
    public KeyBindTypeSerializer<?> getSerializer() {
        return FenviliaAbilities.SCROLL_KEY.get();
    }

    public static final class Serializer extends KeyBindTypeSerializer<ScrollKeyBind> {

        @Override
        public MapCodec<ScrollKeyBind> codec() {
            return CODEC;
        }
    }
}
