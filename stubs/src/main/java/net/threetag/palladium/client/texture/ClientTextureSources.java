// Stand-in for Palladium's ClientTextureSources: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.texture.TextureSource;

public class ClientTextureSources {
    /**
     * A texture id, the same for every context, or "#" and a dynamic texture's id, whose texture is
     * chosen per context.
     */
    public static final Codec<TextureSource> CODEC = Codec.STRING.xmap(text -> text.startsWith("#")
                    ? dynamic(Identifier.parse(text.substring(1)))
                    : context -> Identifier.parse(text),
            source -> source.getTexture(net.threetag.palladium.logic.context.DataContext.create()).toString());

    private static TextureSource dynamic(Identifier id) {
        return context -> {
            DynamicTexture texture = DynamicTextureManager.INSTANCE.get(id);
            return texture == null ? null : texture.getTexture(context);
        };
    }
}
