// Stand-in for Palladium's AddonPackLoader: only the members Fenvilia uses.
package net.threetag.palladium.addonpack;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;

/**
 * Reads the JSON files of one directory of every addon pack with a codec and hands the decoded
 * values, by id, to {@link #apply}.
 */
public abstract class AddonPackLoader<T> {
    /** Loads this loader's JSON files from the resources, as Palladium does when addon packs reload. */
    public void reload(net.minecraft.server.packs.resources.ResourceManager resources) throws java.io.IOException {
        Map<Identifier, JsonElement> files = new LinkedHashMap<>();
        for (Map.Entry<Identifier, net.minecraft.server.packs.resources.Resource> file : converter.listMatchingResources(resources).entrySet()) {
            try (java.io.Reader reader = file.getValue().openAsReader()) {
                files.put(file.getKey(), com.google.gson.JsonParser.parseReader(reader));
            }
        }
        load(files, new Context());
    }
    private final Codec<T> codec;
    private final FileToIdConverter converter;

    protected AddonPackLoader(Codec<T> codec, FileToIdConverter converter) {
        this.codec = codec;
        this.converter = converter;
    }

    /** Receives the decoded files of a load. */
    protected abstract void apply(Map<Identifier, T> objects, Context context);

    /**
     * Decodes the files (by file path, such as {@code ns:dir/a.json}) and applies them; a file the
     * codec rejects fails the load.
     */
    public void load(Map<Identifier, JsonElement> files, Context context) {
        Map<Identifier, T> objects = new LinkedHashMap<>();
        for (Map.Entry<Identifier, JsonElement> file : files.entrySet()) {
            T value = codec.parse(JsonOps.INSTANCE, file.getValue())
                    .getOrThrow(error -> new IllegalStateException("Couldn't parse " + file.getKey() + ": " + error));
            objects.put(converter.fileToId(file.getKey()), value);
        }
        apply(objects, context);
    }

    /** What a load runs in. */
    public static class Context {
    }
}
