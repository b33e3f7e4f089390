// Stand-in for Palladium's PackRenderLayerManager: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The loaded pack render layers by id. */
public class PackRenderLayerManager {
    public static final PackRenderLayerManager INSTANCE = new PackRenderLayerManager();
    private final Map<Identifier, PackRenderLayer<?>> layers = new HashMap<>();

    /** The layer with the id, or null when no pack defines it. */
    public PackRenderLayer<?> get(Identifier id) {
        return layers.get(id);
    }

    /**
     * Reads every {@code assets/<ns>/palladium/render_layers/<path>.json} as the layer {@code <ns>:<path>}, its
     * "type" naming one of the kinds (Palladium's own and those mods registered), as Palladium's resource reload does.
     */
    public void reload(java.util.Map<Identifier, PackRenderLayerSerializer<?>> types, net.minecraft.server.packs.resources.ResourceManager resources) {
        java.util.Map<Identifier, PackRenderLayerSerializer<?>> kinds = new HashMap<>(types);
        kinds.put(Identifier.fromNamespaceAndPath("palladium", "lightning_sparks"), PackRenderLayerSerializers.LIGHTNING_SPARKS);
        kinds.put(Identifier.fromNamespaceAndPath("palladium", "default"), PackRenderLayerSerializers.DEFAULT);
        var files = net.minecraft.resources.FileToIdConverter.json("palladium/render_layers");
        layers.clear();
        files.listMatchingResources(resources).forEach((file, resource) -> {
            try (var reader = resource.openAsReader()) {
                var json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                var kind = kinds.get(Identifier.parse(json.get("type").getAsString()));
                if (kind == null) throw new IllegalArgumentException("Unknown render layer type in " + file);
                layers.put(files.fileToId(file), kind.codec().codec().parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
