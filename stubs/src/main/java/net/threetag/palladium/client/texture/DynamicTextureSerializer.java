// Stand-in for Palladium's DynamicTextureSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

import net.threetag.palladium.documentation.Documented;

/** Reads one kind of dynamic texture from JSON. */
public abstract class DynamicTextureSerializer<T extends DynamicTexture> implements Documented<DynamicTexture, T> {
}
