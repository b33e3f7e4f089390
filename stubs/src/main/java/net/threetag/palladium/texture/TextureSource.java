// Stand-in for Palladium's TextureSource: only the members Fenvilia uses.
package net.threetag.palladium.texture;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.logic.context.DataContext;

/** Where a texture comes from: a fixed id or one chosen per data context. */
@FunctionalInterface
public interface TextureSource {
    Identifier getTexture(DataContext context);
}
