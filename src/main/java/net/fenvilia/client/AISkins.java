/*
 * Turns AI skins into textures and back. snapshot captures a texture that is already loaded,
 * whether dynamic or from a resource, as a Base64 PNG string that FrozenSkin.validate accepts, or
 * returns an empty string on any failure. texture does the reverse for an identity: it decodes a
 * frozen skin into a dynamic texture, or else uses a named resource if one exists, or else falls
 * back to the default wide Steve skin. Results are kept in a least-recently-used cache of at most
 * 64 identities.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.ai.FrozenSkin;

public final class AISkins {
    /**
     * Access order is on, so each get moves an entry to the end and iteration starts at the least
     * recently used entry.
     */
    private static final Map<UUID, Identifier> CACHE =
            new LinkedHashMap<>(16, 0.75f, true);

    public static String snapshot(Identifier source) {
        try {
            Minecraft client = Minecraft.getInstance();
            byte[] encoded;
            if (client.getTextureManager().getTexture(source) instanceof
                    DynamicTexture dynamic) {
                // A dynamic texture's pixels are read from memory; any other texture is read again
                // from its resource file.
                encoded = encode(dynamic.getPixels());
            } else try (InputStream stream = client.getResourceManager().open(source);
                    NativeImage pixels = NativeImage.read(stream)) {
                encoded = encode(pixels);
            }
            String frozen = Base64.getEncoder().encodeToString(encoded);
            FrozenSkin.validate(frozen);
            return frozen;
        } catch (Exception ignored) { return ""; }
    }

    private static byte[] encode(NativeImage pixels) throws IOException {
        BufferedImage image = new BufferedImage(pixels.getWidth(), pixels.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, pixels.getWidth(), pixels.getHeight(), pixels.getPixels(),
                0, pixels.getWidth());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The first result for an identity is cached even when decoding fails and the fallback is
     * used, so a failed skin is not retried until it is evicted or clear runs.
     */
    public static Identifier texture(AIIdentity identity) {
        Identifier cached = CACHE.get(identity.id());
        if (cached != null) return cached;
        Minecraft client = Minecraft.getInstance();
        Identifier result = Identifier.parse("minecraft:textures/entity/player/wide/steve.png");
        try {
            if (!identity.skinImage().isEmpty()) {
                NativeImage image = NativeImage.read(Base64.getDecoder().decode(identity.skinImage()));
                // The texture is named after the identity id, so each identity owns at most one
                // registered texture.
                result = Identifier.parse("fenvilia:ai/skins/" + identity.id());
                client.getTextureManager().register(result,
                        new DynamicTexture(() -> "Frozen AI skin", image));
            } else {
                Identifier candidate = Identifier.parse(identity.skinTexture());
                if (client.getResourceManager().getResource(candidate).isPresent()) result = candidate;
            }
        } catch (Exception ignored) {}
        CACHE.put(identity.id(), result);
        // Only textures under fenvilia:ai/skins/ are released, because they were registered here;
        // resource and default textures stay loaded.
        while (CACHE.size() > 64) {
            var oldest = CACHE.entrySet().iterator().next();
            CACHE.remove(oldest.getKey());
            if (oldest.getValue().getNamespace().equals("fenvilia")
                    && oldest.getValue().getPath().startsWith("ai/skins/"))
                client.getTextureManager().release(oldest.getValue());
        }
        return result;
    }

    /**
     * Releases every texture this class registered and empties the cache.
     */
    public static void clear() {
        Minecraft client = Minecraft.getInstance();
        for (Identifier id : CACHE.values())
            if (id.getNamespace().equals("fenvilia")
                    && id.getPath().startsWith("ai/skins/"))
                client.getTextureManager().release(id);
        CACHE.clear();
    }

    private AISkins() {}
}
