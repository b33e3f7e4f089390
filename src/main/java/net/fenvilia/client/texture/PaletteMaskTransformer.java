/*
 * Recolors a texture through a separate mask image of equal size. Bits 16–23 of each mask pixel
 * choose one of four palette colors, numbered 1 to 4. The source RGB is then multiplied by the
 * chosen color, and the source alpha is kept. Mask values of 0 or above 4 leave the pixel
 * unchanged. The palette entries pass through the texture variable lookup and are parsed as #hex
 * or decimal.
 */
package net.fenvilia.client.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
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

/** Applies distinct livery colors through an indexed mask. */
public final class PaletteMaskTransformer extends TextureTransformer {
    private final Identifier mask; private final List<String> colors;
    /**
     * listOf(4, 4) rejects any colors list that does not have exactly four entries, which keeps
     * the palette fully populated for transform.
     */
    private static final MapCodec<PaletteMaskTransformer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Identifier.CODEC.fieldOf("mask").forGetter(t -> t.mask), Codec.STRING.listOf(4, 4).fieldOf("colors").forGetter(t -> t.colors)).apply(i, PaletteMaskTransformer::new));
    private static final TextureTransformerSerializer<PaletteMaskTransformer> SERIALIZER = new TextureTransformerSerializer<>() {
        @Override public MapCodec<PaletteMaskTransformer> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<TextureTransformer, PaletteMaskTransformer> b, HolderLookup.Provider p) {
            b.setDescription("Indexed livery palette mask: red channel 1/2/3/4 means primary/secondary/tertiary/light; zero preserves fixed material and alpha.");
            b.add("mask", TYPE_STRING, "Indexed material mask resource with the same dimensions as the source.");
            b.add("colors", SettingType.simple("List of four colors"), "Primary, secondary, tertiary and light variables, frozen by the texture cache.");
        }
    };
    /**
     * Direct construction skips the codec's size check. A list shorter than four makes transform
     * fail at colors.get.
     */
    public PaletteMaskTransformer(Identifier mask, List<String> colors) { this.mask = mask; this.colors = List.copyOf(colors); }
    public static void register(RegisterTextureTransformerTypesEvent e) { e.register(Identifier.parse("fenvilia:palette_mask"), SERIALIZER); }
    @Override public NativeImage transform(NativeImage image, ResourceManager resources, Function<String, String> variables) {
        int[] palette = new int[4];
        // For example, "#ff0000" parses as hex to 16711680, while "255" parses as decimal.
        // parseUnsignedInt also accepts eight hex digits, such as "#ffffffff" giving -1. Text that
        // is not a number throws NumberFormatException.
        for (int i = 0; i < 4; i++) { String value = variables.apply(colors.get(i)); palette[i] = value.startsWith("#") ? Integer.parseUnsignedInt(value.substring(1), 16) : Integer.parseInt(value); }
        // Try-with-resources closes both the resource stream and the decoded mask image, including
        // when an exception is thrown.
        try (var input = resources.getResourceOrThrow(mask).open(); var indices = NativeImage.read(input)) {
            // Pixels are matched by coordinate, so a size mismatch is rejected outright. It is not
            // an IOException, so it propagates unwrapped.
            if (indices.getWidth() != image.getWidth() || indices.getHeight() != image.getHeight()) throw new IllegalArgumentException("Livery mask size differs from base");
            for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
                // Example: a mask pixel 0xFF020000 gives index 2 and selects the secondary color,
                // palette[1].
                int index = indices.getPixel(x, y) >>> 16 & 255;
                if (index < 1 || index > 4) continue;
                int source = image.getPixel(x, y), target = palette[index - 1];
                // Channelwise multiply with integer division. A source channel of 200 and a target
                // of 128 give 200 × 128 / 255 = 100. White leaves the source as it is, and the
                // target's alpha byte is ignored.
                image.setPixel(x, y, (source & 0xff000000) | ((source >>> 16 & 255) * (target >>> 16 & 255) / 255) << 16 | ((source >>> 8 & 255) * (target >>> 8 & 255) / 255) << 8 | (source & 255) * (target & 255) / 255);
            }
        } catch (IOException e) { throw new IllegalStateException("Cannot load livery mask " + mask, e); }
        // The same image is returned, modified in place.
        return image;
    }
    @Override public TextureTransformerSerializer<?> getSerializer() { return SERIALIZER; }
}
