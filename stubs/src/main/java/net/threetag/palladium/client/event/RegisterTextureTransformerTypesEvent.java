// Stand-in for Palladium's RegisterTextureTransformerTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.texture.transformer.TextureTransformerSerializer;

/** Collects the texture transformer kinds by id. */
public class RegisterTextureTransformerTypesEvent {
    public void register(Identifier id, TextureTransformerSerializer<?> serializer) {
        TextureTransformerSerializer.register(id, serializer);
    }
}
