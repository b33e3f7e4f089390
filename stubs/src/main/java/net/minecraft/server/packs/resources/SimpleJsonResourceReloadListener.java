// Stand-in for Minecraft's SimpleJsonResourceReloadListener: only the members Fenvilia uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

/** Decodes every JSON file of one directory with a codec and hands the results over by id. */
public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    /** Decodes the files; a file that does not decode is left out, as the game logs and skips it. */
    @Override
    public void reload(ResourceManager resources) {
        Map<Identifier, T> loaded = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> file : lister.listMatchingResources(resources).entrySet()) {
            try (Reader reader = file.getValue().openAsReader()) {
                codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).result()
                        .ifPresent(value -> loaded.put(lister.fileToId(file.getKey()), value));
            } catch (IOException e) {
                // A file that cannot be read stops the whole reload here, unlike the game, which
                // logs it and goes on with the other files.
                throw new UncheckedIOException(e);
            }
        }
        apply(loaded, resources, new ProfilerFiller());
    }

    protected abstract void apply(Map<Identifier, T> loaded, ResourceManager resources, ProfilerFiller profiler);
}
