// Stand-in for Palladium's TextureTransformer: only the members Fenvilia uses.
package net.threetag.palladium.client.texture.transformer;

import java.util.Map;
import java.util.function.Function;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** One image operation applied while a configured texture is generated. */
public abstract class TextureTransformer {
    /** One transformer by its "type". */
    public static final Codec<TextureTransformer> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<Pair<TextureTransformer, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T typeValue = map.get("type");
                if (typeValue == null) return DataResult.error(() -> "Missing type in " + input);
                return ops.getStringValue(typeValue).flatMap(type -> {
                    Identifier id = Identifier.tryParse(type);
                    TextureTransformerSerializer<?> serializer = id == null ? null : TextureTransformerSerializer.REGISTERED.get(id);
                    if (serializer == null) return DataResult.error(() -> "Unknown texture transformer " + type);
                    return ((MapCodec<TextureTransformer>) (MapCodec<?>) serializer.codec()).decode(ops, map)
                            .map(value -> Pair.of(value, input));
                });
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(TextureTransformer input, DynamicOps<T> ops, T prefix) {
            TextureTransformerSerializer<?> serializer = input.getSerializer();
            Identifier id = null;
            for (Map.Entry<Identifier, TextureTransformerSerializer<?>> entry : TextureTransformerSerializer.REGISTERED.entrySet()) {
                if (entry.getValue() == serializer) id = entry.getKey();
            }
            if (id == null) return DataResult.error(() -> "Unregistered texture transformer " + input);
            MapCodec<TextureTransformer> codec = (MapCodec<TextureTransformer>) (MapCodec<?>) serializer.codec();
            return codec.encode(input, ops, ops.mapBuilder().add("type", ops.createString(id.toString()))).build(prefix);
        }
    };

    /** The image after the operation; {@code variables} resolves "#NAME" settings. */
    public abstract NativeImage transform(NativeImage image, ResourceManager resources, Function<String, String> variables);

    public abstract TextureTransformerSerializer<?> getSerializer();
}
