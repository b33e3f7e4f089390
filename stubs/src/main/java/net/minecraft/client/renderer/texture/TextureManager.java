// Stand-in for Minecraft's TextureManager: only the members Fenvilia uses.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Registered textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    /** Stands for any id not registered: it has no GPU texture. */
    private final AbstractTexture missing = new AbstractTexture();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        // Unknown ids are not loaded from resources here, unlike Minecraft.
        return textures.getOrDefault(id, missing);
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
