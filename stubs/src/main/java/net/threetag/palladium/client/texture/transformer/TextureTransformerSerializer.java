// Stand-in for Palladium's TextureTransformerSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.texture.transformer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.documentation.Documented;

/** Reads one kind of texture transformer from JSON. */
public abstract class TextureTransformerSerializer<T extends TextureTransformer> implements Documented<TextureTransformer, T> {
    /** The registered transformer kinds by id; filled when the registration event is posted. */
    static final Map<Identifier, TextureTransformerSerializer<?>> REGISTERED = new HashMap<>();

    public static void register(Identifier id, TextureTransformerSerializer<?> serializer) {
        REGISTERED.put(id, serializer);
    }
}
