// Stand-in for Palladium's ClientTextureSources: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.texture.TextureSource;

public class ClientTextureSources {
    /** A texture id; the texture is the same for every context. */
    public static final Codec<TextureSource> CODEC = Identifier.CODEC.xmap(id -> context -> id,
            source -> source.getTexture(net.threetag.palladium.logic.context.DataContext.create()));
}
