/*
 * Gives a texture whose output path comes from context variables, and freezes those variables at
 * the moment each new path is first seen. Every call resolves the output path. When the path
 * differs from the previous call, each variable is evaluated once into a static string, and a new
 * ConfiguredTexture is built from the resolved base, the frozen values and the transformers. The
 * identifier then comes from that snapshot under an empty context. Only the most recent output and
 * its snapshot are kept on the instance.
 */
package net.fenvilia.client.texture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.event.RegisterDynamicTextureTypesEvent;
import net.threetag.palladium.client.texture.ConfiguredTexture;
import net.threetag.palladium.client.texture.DynamicTexture;
import net.threetag.palladium.client.texture.DynamicTextureSerializer;
import net.threetag.palladium.client.texture.transformer.TextureTransformer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.StaticValue;
import net.threetag.palladium.logic.value.Value;

public final class CachedTexture extends DynamicTexture {

    /**
     * All four fields use fieldOf rather than an optional field, so decoding fails when any of
     * them is absent.
     */
    private static final MapCodec<CachedTexture> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("base").forGetter(t -> t.base),
            Codec.STRING.fieldOf("output").forGetter(t -> t.output),
            Codec.unboundedMap(Codec.STRING, Value.CODEC).fieldOf("variables").forGetter(t -> t.variables),
            TextureTransformer.CODEC.listOf().fieldOf("transformers").forGetter(t -> t.transformers)
    ).apply(i, CachedTexture::new));

    private static final DynamicTextureSerializer<CachedTexture> SERIALIZER = new DynamicTextureSerializer<>() {
        @Override
        public MapCodec<CachedTexture> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<DynamicTexture, CachedTexture> b, HolderLookup.Provider provider) {
            // The description states what callers must keep: the output pattern has to reference
            // every variable, because the output path alone decides when a snapshot is rebuilt.
            b.setDescription("Native transformed textures cached by output, with resolved variables frozen at creation. Reloading old colors cannot inherit a player's later color, and cached textures retain no entity references.");
            b.add("base", TYPE_STRING, "Source texture path.");
            b.add("output", TYPE_STRING, "Unique output path containing every variable and distinguishing the transformer variant.");
            b.add("variables", SettingType.simple("Map of values"), "Values resolved once per newly cached output.");
            b.add("transformers", SettingType.simple("List of texture transformers"), "Native texture transformations.");
        }
    };

    private final String base;
    private final String output;
    private final Map<String, Value> variables;
    private final List<TextureTransformer> transformers;

    private CachedTexture(
            String base,
            String output,
            Map<String, Value> variables,
            List<TextureTransformer> transformers
    ) {
        this.base = base;
        this.output = output;
        // Map.copyOf and List.copyOf give immutable copies and throw on null keys, values or
        // elements, so decoded data cannot later change the cache inputs.
        this.variables = Map.copyOf(variables);
        this.transformers = List.copyOf(transformers);
    }

    public static void register(RegisterDynamicTextureTypesEvent event) {
        event.register(Identifier.parse("fenvilia:cached_texture"), SERIALIZER);
    }

    /**
     * Shared by all instances. It works only because every value handed to a snapshot is a
     * StaticValue that ignores the context.
     */
    private static final DataContext EMPTY_CONTEXT = DataContext.create();

    /**
     * One-entry memo. Alternating between two outputs, such as two players with different colors,
     * rebuilds a snapshot on every switch.
     */
    private String lastOutput;
    private ConfiguredTexture lastSnapshot;

    @Override
    public Identifier getTexture(DataContext context) {
        // The resolved output is the cache key. A variable that does not appear in the output
        // pattern can change without a rebuild, and the old frozen value stays in use.
        String resolved = ConfiguredTexture.replaceVariables(this.output, context, this.variables);
        if (!resolved.equals(this.lastOutput)) {
            Map<String, Value> snapshot = new HashMap<>();
            // Each Value is read once as a string for this context. Later calls that hit the same
            // output never evaluate it again, so the snapshot holds no entity reference.
            this.variables.forEach((k, v) -> snapshot.put(k, new StaticValue(v.getAsString(context))));
            // The base path is still resolved against the live context and the unfrozen variables,
            // while the transformers receive only the frozen map.
            this.lastSnapshot = new ConfiguredTexture(
                    ConfiguredTexture.replaceVariables(this.base, context, this.variables),
                    Map.copyOf(snapshot), this.transformers, resolved);
            // Recorded only after the snapshot is built. If building throws, the next call retries
            // rather than pairing the new output with a stale snapshot.
            this.lastOutput = resolved;
        }
        // The snapshot carries its own static values, so an empty context is enough to resolve its
        // texture.
        return this.lastSnapshot.getTexture(EMPTY_CONTEXT);
    }

    @Override
    public DynamicTextureSerializer<?> getSerializer() {
        return SERIALIZER;
    }
}
