// Stand-in for Minecraft's ByteBufCodecs: only the members Fenvilia uses.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.FriendlyByteBuf;

/** Stream codecs of plain values. */
public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    public static final StreamCodec<FriendlyByteBuf, Float> FLOAT = StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE = StreamCodec.of(FriendlyByteBuf::writeDouble, FriendlyByteBuf::readDouble);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    private ByteBufCodecs() {
    }

    /** Sends a value as the JSON text its codec makes; throws when the codec fails, as the game does. */
    public static <T> StreamCodec<FriendlyByteBuf, T> fromCodec(Codec<T> codec) {
        // The game writes the codec's NBT, not JSON text, so the bytes differ.
        return StreamCodec.of(
                (buffer, value) -> buffer.writeUtf(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString(), Integer.MAX_VALUE),
                buffer -> {
                    JsonElement json = JsonParser.parseString(buffer.readUtf(Integer.MAX_VALUE));
                    return codec.parse(JsonOps.INSTANCE, json).getOrThrow();
                });
    }

    /** As {@link #fromCodec}, on a buffer that carries the registries (the stand-in's codecs read none). */
    public static <T> StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        StreamCodec<FriendlyByteBuf, T> plain = fromCodec(codec);
        return StreamCodec.of(plain::encode, plain::decode);
    }

    /** A list: its size, then each element. */
    public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> StreamCodec.of((buffer, values) -> {
            buffer.writeVarInt(values.size());
            for (V value : values) element.encode(buffer, value);
        }, buffer -> {
            int size = buffer.readVarInt();
            List<V> values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) values.add(element.decode(buffer));
            return values;
        });
    }
}
