/*
 * Plugs the Fenvilia registry files into Palladium's addon pack loading. JSON files under each
 * pack's fenvilia_registry directory are decoded as JSON objects. Their keys are rebuilt into
 * namespace-and-path form, and the whole set goes to AddonRegistryDefinitions in one call. An
 * instance accepts only one successful apply, and a later reload fails instead of registering
 * entries again.
 */
package net.fenvilia.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.threetag.palladium.addonpack.AddonPackLoader;
import net.threetag.palladium.event.RegisterAddonPackLoadersEvent;

public final class AddonRegistryLoader extends AddonPackLoader<JsonObject> {
    /**
     * Decoding converts the raw data into a Gson tree and fails the file unless the tree is a JSON
     * object; encoding wraps the object back as a Dynamic.
     */
    private static final Codec<JsonObject> JSON = Codec.PASSTHROUGH
            .comapFlatMap(value -> {
                JsonElement json = value.convert(JsonOps.INSTANCE).getValue();
                return json.isJsonObject() ? DataResult.success(json.getAsJsonObject())
                        : DataResult.error(() -> "Expected a Fenvilia registry JSON object");
            }, json -> new Dynamic<>(JsonOps.INSTANCE, json));

    private boolean loaded;

    private AddonRegistryLoader() {
        super(JSON, FileToIdConverter.json("fenvilia_registry"));
    }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterAddonPackLoadersEvent event) -> event.register(new AddonRegistryLoader()));
    }

    @Override
    protected void apply(Map<Identifier, JsonObject> objects, Context context) {
        if (loaded) {
            throw new IllegalStateException("Fenvilia registries require a game restart, not a resource reload");
        }

        TreeMap<String, JsonObject> files = new TreeMap<>();
        // Rebuilds the key shape install expects, e.g.
        // "mymod:fenvilia_registry/weapons/sword.json".
        objects.forEach((id, json) -> files.put(id.getNamespace() + ":fenvilia_registry/"
                + id.getPath() + ".json", json));

        AddonRegistryDefinitions.load(files);
        // The flag is set only after load returns, so a failed load leaves it clear.
        loaded = true;
        LogUtils.getLogger().info("Registered {} Fenvilia addon definitions", files.size());
    }
}
