/*
 * Supplies a client avatar's skin texture, optionally run through transformers. The skin provider
 * registered here does not change skins. It only records each avatar's source skin path in a weak
 * map, so instances with original set can reach the skin from before any override. With no
 * transformers, the skin identifier is returned directly. Otherwise
 * ConfiguredTexture.registerTransformed produces a generated texture, keyed by the skin path, the
 * variables and a hash of the transformer list.
 */
package net.fenvilia.client.texture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.threetag.palladium.client.event.RegisterDynamicTextureTypesEvent;
import net.threetag.palladium.client.renderer.entity.skin.PlayerSkinChangeManager;
import net.threetag.palladium.client.texture.ConfiguredTexture;
import net.threetag.palladium.client.texture.DynamicTexture;
import net.threetag.palladium.client.texture.DynamicTextureSerializer;
import net.threetag.palladium.client.texture.transformer.TextureTransformer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;

public final class PlayerSkinTexture extends DynamicTexture {
    /**
     * No transformers, no variables and original off, so it yields the avatar's current skin path
     * unchanged.
     */
    public static final PlayerSkinTexture INSTANCE = new PlayerSkinTexture();
    private static final DynamicTextureSerializer<PlayerSkinTexture> SERIALIZER = new DynamicTextureSerializer<>() {
        @Override
        public MapCodec<PlayerSkinTexture> codec() {
            // A new codec is built on every call. All three fields are optional, with defaults of
            // an empty list, an empty map and false.
            return RecordCodecBuilder.mapCodec(instance -> instance.group(
                    TextureTransformer.CODEC.listOf().optionalFieldOf("transformers", List.of()).forGetter(texture -> texture.transformers),
                    Codec.unboundedMap(Codec.STRING, Value.CODEC).optionalFieldOf("variables", Map.of()).forGetter(texture -> texture.variables),
                    Codec.BOOL.optionalFieldOf("original", false).forGetter(texture -> texture.original)
            ).apply(instance, (transformers, variables, original) -> new PlayerSkinTexture(transformers, variables, original)));
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<DynamicTexture, PlayerSkinTexture> builder, HolderLookup.Provider provider) {
            builder.setDescription("Resolved player skin PNG. Optional transformers and variables delegate to Palladium's cached texture pipeline; no custom renderer or per-frame image processing.");
            builder.addOptional("original", SettingType.simple("Boolean"), "Use the unmodified native provider input when this texture is itself a skin override; prevents transform feedback.", false);
            builder.addOptional("transformers", SettingType.simple("List of texture transformers"), "Native Palladium transformations, such as alpha masks.", "[]");
            builder.addOptional("variables", SettingType.simple("Map of values"), "Native values substituted into mask paths; transformed textures are cached per resolved output.", "{}");
        }
    };

    /**
     * The weak keys let avatars that are no longer referenced drop out. The synchronized wrapper
     * makes each put and get atomic.
     */
    private static final Map<Avatar, Identifier> ORIGINAL_SKINS = Collections.synchronizedMap(new WeakHashMap<>());

    private final boolean original;
    private final List<TextureTransformer> transformers;
    private final Map<String, Value> variables;
    /**
     * Computed once from the copied transformer list and added to the output path. Two instances
     * with different transformers on the same skin therefore never share a generated texture.
     */
    private final String variant;

    private PlayerSkinTexture() {
        this(List.of(), Map.of(), false);
    }

    private PlayerSkinTexture(List<TextureTransformer> transformers, Map<String, Value> variables, boolean original) {
        this.original = original;
        this.transformers = List.copyOf(transformers);
        this.variables = Map.copyOf(variables);
        this.variant = ConfiguredTexture.transformersHash(this.transformers);
    }

    public static void register(RegisterDynamicTextureTypesEvent event) {
        event.register(Identifier.parse("fenvilia:player_skin"), SERIALIZER);
        // The provider returns current untouched. When the source has no skin, no entry is written
        // and any earlier path for that avatar stays in place.
        PlayerSkinChangeManager.registerSkinProvider(29, (avatar, current, source) -> {
            if (source.getSkin() != null) ORIGINAL_SKINS.put(avatar, source.getSkin().body().texturePath());
            return current;
        });
    }

    @Override
    public Identifier getTexture(DataContext context) {
        // Entities that are not client avatars get null rather than a fallback texture.
        if (!(context.getEntity() instanceof ClientAvatarEntity avatar)) return null;
        var source = sourceSkin(context, avatar);
        // This skips generating a texture when there is nothing to apply.
        if (this.transformers.isEmpty()) return source;
        // The source namespace and path are embedded in the output path. For example,
        // "minecraft:skins/abc" gives a base of
        // "fenvilia:generated/player_skin/minecraft/skins/abc", which defaultOutputPath combines
        // with the variables and the variant. Each distinct skin thus caches separately.
        var output = ConfiguredTexture.defaultOutputPath("fenvilia:generated/player_skin/" + source.getNamespace() + "/" + source.getPath(), this.variables, this.variant);
        // The supplier hands back the already resolved skin, so the transformed texture is built
        // from that exact source.
        return ConfiguredTexture.registerTransformed(output, () -> source, this.transformers, context, this.variables);
    }

    private Identifier sourceSkin(DataContext context, ClientAvatarEntity avatar) {
        // The recorded source skin is used only when original is set and an entry exists. This
        // keeps an overriding skin that uses this texture from transforming its own output.
        if (this.original && context.getEntity() instanceof Avatar playerLike) {
            var source = ORIGINAL_SKINS.get(playerLike);
            if (source != null) return source;
        }
        // This is the fallback: the avatar's current skin, which may already include overrides.
        return avatar.getSkin().body().texturePath();
    }

    @Override
    public DynamicTextureSerializer<?> getSerializer() {
        return SERIALIZER;
    }
}
