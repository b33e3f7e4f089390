/*
 * Builds a recolored Octant material atlas from an entity's finish colors and its cybernetic
 * palette color. Each call reads the per-channel colors from the entity data and the glow color
 * from the color attachment, then encodes them all into an output path. When that path changes, it
 * builds a ConfiguredTexture over the fixed atlas. That texture has one desaturating tint per dyed
 * channel, plus one tint on the glow cell. Without an entity, it uses the default colors and a
 * white glow.
 */
package net.fenvilia.client.texture;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.fenvilia.cybernetics.OctantFinish;
import net.fenvilia.genetics.PowerColors;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.client.event.RegisterDynamicTextureTypesEvent;
import net.threetag.palladium.client.texture.ConfiguredTexture;
import net.threetag.palladium.client.texture.DynamicTexture;
import net.threetag.palladium.client.texture.DynamicTextureSerializer;
import net.threetag.palladium.client.texture.transformer.TextureTransformer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;

/** Tints body segments independently without changing the mechanical metal/cable material. */
public final class OctantTexture extends DynamicTexture {
    /**
     * Atlas layout assumed by the transformers: channel cells are 16×16 in the top row at x =
     * ordinal × 16, and the glow cell sits at x = 112.
     */
    private static final String BASE = "fenvilia:textures/models/cybernetics/octant/materials.png";
    private static final DataContext EMPTY = DataContext.create();
    private static final DynamicTextureSerializer<OctantTexture> SERIALIZER = new DynamicTextureSerializer<>() {
        // The codec has no fields. Each decode creates a fresh instance with its own empty memo.
        @Override public MapCodec<OctantTexture> codec() { return MapCodec.unit(OctantTexture::new); }
        @Override public void addDocumentation(CodecDocumentationBuilder<DynamicTexture, OctantTexture> b, HolderLookup.Provider p) {
            b.setDescription("Five shared Octant finish fields and cybernetic palette glow. Undyed metal, cables, cutting edges and source PNGs are preserved; native transformed textures use immutable cache inputs.");
        }
    };

    /**
     * One-entry memo, keyed by the generated output path.
     */
    private String lastOutput;
    private ConfiguredTexture snapshot;

    public static void register(RegisterDynamicTextureTypesEvent event) {
        event.register(Identifier.parse("fenvilia:octant_finish"), SERIALIZER);
    }

    @Override
    public Identifier getTexture(DataContext context) {
        Entity entity = context.getEntity();
        OctantFinish.Colors colors = entity == null ? OctantFinish.Colors.DEFAULT : entity.getData(OctantFinish.VIEW);
        // The color definition's string has its first character dropped and is parsed as hex. For
        // example, "#ff8800" becomes 16746496. A missing definition leaves white, 0xffffff, which
        // tints nothing.
        int glow = entity == null ? 0xffffff : PowerColors.definition((Integer) PlayerAttachments.get(entity, "fenvilia:cybernetics/color"))
                .map(color -> Integer.parseInt(color.color().substring(1), 16)).orElse(0xffffff);
        // The key lists every channel color in ordinal order and then the glow. For example,
        // colors 16711680 and -1 with a white glow give "…finish_v1_16711680_-1_16777215". Any
        // color change therefore yields a new path and a new cached texture.
        StringBuilder key = new StringBuilder("fenvilia:generated/octant/finish_v1");
        for (var channel : OctantFinish.Channel.values()) key.append('_').append(colors.get(channel));
        String output = key.append('_').append(glow).toString();
        if (!output.equals(lastOutput)) {
            List<TextureTransformer> transforms = new ArrayList<>();
            for (var channel : OctantFinish.Channel.values()) {
                int color = colors.get(channel);
                // A negative color marks an undyed channel, and its cell is left untouched. Dyed
                // cells are grayscaled first, so the result follows the source's luminance, not
                // its original hue.
                if (color >= 0) transforms.add(new TintTransformer(Integer.toString(color), List.of(channel.ordinal() * 16, 0, 16, 16), true));
            }
            // The glow cell is tinted without desaturation, so its source hue still mixes with the
            // palette color.
            transforms.add(new TintTransformer(Integer.toString(glow), List.of(112, 0, 16, 16)));
            // No variables are passed, because each tint color is already a literal decimal
            // string.
            snapshot = new ConfiguredTexture(BASE, Map.of(), List.copyOf(transforms), output);
            lastOutput = output;
        }
        // The snapshot's transformers carry literal colors, so an empty context is enough here.
        return snapshot.getTexture(EMPTY);
    }

    @Override public DynamicTextureSerializer<?> getSerializer() { return SERIALIZER; }
}
