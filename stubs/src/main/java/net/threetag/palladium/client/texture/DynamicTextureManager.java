// Stand-in for Palladium's DynamicTextureManager: the dynamic textures resource packs define, by id.
package net.threetag.palladium.client.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The loaded dynamic textures by id. */
public class DynamicTextureManager {
    public static final DynamicTextureManager INSTANCE = new DynamicTextureManager();
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    /** The texture with the id, or null when no pack defines it. */
    public DynamicTexture get(Identifier id) {
        return textures.get(id);
    }

    /** Reads every {@code assets/<ns>/palladium/dynamic_textures/<path>.json} as {@code <ns>:<path>}, its "type" naming a registered kind. */
    public void reload(Map<Identifier, DynamicTextureSerializer<?>> types, net.minecraft.server.packs.resources.ResourceManager resources) {
        var files = net.minecraft.resources.FileToIdConverter.json("palladium/dynamic_textures");
        textures.clear();
        files.listMatchingResources(resources).forEach((file, resource) -> {
            try (var reader = resource.openAsReader()) {
                var json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                var kind = types.get(Identifier.parse(json.get("type").getAsString()));
                if (kind == null) throw new IllegalArgumentException("Unknown dynamic texture type in " + file);
                textures.put(files.fileToId(file), kind.codec().codec().parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
