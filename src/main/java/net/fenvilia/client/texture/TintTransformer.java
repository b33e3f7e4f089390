/*
 * Multiplies the RGB of pixels by one color, either across the whole image or inside a clamped
 * rectangle, while always keeping alpha. The color string first passes through the variable lookup
 * and is then parsed as #hex or decimal. Desaturation, when enabled, replaces each pixel's RGB
 * with its luminance before the multiply. Registering this transformer type also registers
 * PaletteMaskTransformer.
 */
package net.fenvilia.client.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.threetag.palladium.client.event.RegisterTextureTransformerTypesEvent;
import net.threetag.palladium.client.texture.transformer.TextureTransformer;
import net.threetag.palladium.client.texture.transformer.TextureTransformerSerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;

/** Deterministically tints texture pixels and optionally limits the mutation to a region. */
public final class TintTransformer extends TextureTransformer {
    private final String color;
    private final List<Integer> region;
    private final boolean desaturate;

    /**
     * Each coordinate must lie in 0–4096, and the list must be empty or hold exactly four values.
     * Any other length is a decode error.
     */
    private static final Codec<List<Integer>> REGION = Codec.intRange(0, 4096).listOf().validate(values -> values.isEmpty() || values.size() == 4 ? DataResult.success(values) : DataResult.error(() -> "region must be [x,y,width,height]"));
    /**
     * Only color is required. An absent region means the whole image, and desaturate defaults to
     * false.
     */
    private static final MapCodec<TintTransformer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("color").forGetter(t -> t.color), REGION.optionalFieldOf("region", List.of()).forGetter(t -> t.region), Codec.BOOL.optionalFieldOf("desaturate", false).forGetter(t -> t.desaturate)).apply(i, (color, region, desaturate) -> new TintTransformer(color, region, desaturate)));
    private static final TextureTransformerSerializer<TintTransformer> SERIALIZER = new TextureTransformerSerializer<>() {
        @Override public MapCodec<TintTransformer> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<TextureTransformer, TintTransformer> b, HolderLookup.Provider p) {
            b.setDescription("Multiply texture RGB by a decimal or #hex color; preserves alpha. Supports native #VARIABLE substitution and caching.");
            b.add("color", TYPE_STRING, "Decimal RGB, #hex, or a native texture variable such as #COLOR.");
            b.add("region", SettingType.simple("[x,y,width,height]"), "Optional atlas region. Pixels outside it are unchanged; processing still uses Palladium's texture cache.");
            b.addOptional("desaturate", TYPE_BOOLEAN, "Use source luminance before applying RGB tint. Alpha remains unchanged.", false);
        }
    };

    public TintTransformer(String color) { this(color, List.of()); }
    public TintTransformer(String color, List<Integer> region) { this(color, region, false); }
    /**
     * The constructors do not apply REGION's checks. A region of one to three elements makes
     * transform fail at get, and extra elements are ignored.
     */
    public TintTransformer(String color, List<Integer> region, boolean desaturate) {
        this.color = color;
        this.region = List.copyOf(region);
        this.desaturate = desaturate;
    }

    public static void register(RegisterTextureTransformerTypesEvent event) {
        event.register(Identifier.parse("fenvilia:tint"), SERIALIZER);
        // Both transformer types are registered through this one call, so the palette mask is
        // available whenever tint is.
        PaletteMaskTransformer.register(event);
    }

    @Override
    public NativeImage transform(NativeImage image, ResourceManager resources, Function<String, String> variables) {
        String tintText = variables.apply(this.color);
        // For example, "#ff8000" gives 16744448 and "16744448" gives the same value. A leading "#"
        // always means hex.
        int tint = tintText.startsWith("#") ? Integer.parseUnsignedInt(tintText.substring(1), 16) : Integer.parseInt(tintText);
        // The rectangle is clamped to the image. For a 64×64 image and region [48, 0, 32, 16],
        // left is 48, right is min(64, 80) = 64, top is 0 and bottom is 16. A region that starts
        // past an edge produces an empty loop.
        int left = this.region.isEmpty() ? 0 : Math.min(image.getWidth(), this.region.get(0));
        int top = this.region.isEmpty() ? 0 : Math.min(image.getHeight(), this.region.get(1));
        int right = this.region.isEmpty() ? image.getWidth() : Math.min(image.getWidth(), left + this.region.get(2));
        int bottom = this.region.isEmpty() ? image.getHeight() : Math.min(image.getHeight(), top + this.region.get(3));
        for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) {
            int pixel = image.getPixel(x, y);
            if (this.desaturate) {
                // The luminance weights 54, 183 and 19 sum to 256, so shifting by 8 divides by
                // 256. White stays 255, and pure red gives 255 × 54 >> 8 = 53.
                int gray = ((pixel >>> 16 & 255) * 54 + (pixel >>> 8 & 255) * 183 + (pixel & 255) * 19) >> 8;
                pixel = (pixel & 0xff000000) | gray << 16 | gray << 8 | gray;
            }
            // Channelwise multiply with integer division. A channel of 255 with a tint of 0x80
            // gives 128, and a white tint leaves the pixel unchanged. The tint's high byte is
            // never used.
            image.setPixel(x, y, (pixel & 0xff000000) | ((pixel >>> 16 & 255) * (tint >>> 16 & 255) / 255) << 16 | ((pixel >>> 8 & 255) * (tint >>> 8 & 255) / 255) << 8 | (pixel & 255) * (tint & 255) / 255);
        }
        // The input image is modified in place and returned.
        return image;
    }

    @Override public TextureTransformerSerializer<?> getSerializer() { return SERIALIZER; }
}
