// Stand-in for Palladium's DynamicTexture: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.logic.context.DataContext;

/** A texture chosen or generated per data context. */
public abstract class DynamicTexture {
    /** The texture for the context, or null when there is none. */
    public abstract Identifier getTexture(DataContext context);

    public abstract DynamicTextureSerializer<?> getSerializer();
}
