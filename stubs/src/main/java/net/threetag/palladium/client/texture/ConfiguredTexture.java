// Stand-in for Palladium's ConfiguredTexture: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.threetag.palladium.client.texture.transformer.TextureTransformer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;

/**
 * A texture generated from a base image by transformers, registered under an output id. "#NAME"
 * in the base, output and transformer settings is replaced by the value of variable NAME.
 */
public class ConfiguredTexture {
    private final String base;
    private final Map<String, Value> variables;
    private final List<TextureTransformer> transformers;
    private final String output;

    public ConfiguredTexture(String base, Map<String, Value> variables, List<TextureTransformer> transformers, String output) {
        this.base = base;
        this.variables = Map.copyOf(variables);
        this.transformers = List.copyOf(transformers);
        this.output = output;
    }

    /** The generated texture's id for the context, generating it on first use. */
    public Identifier getTexture(DataContext context) {
        if (transformers.isEmpty()) return Identifier.parse(replaceVariables(base, context, variables));
        return registerTransformed(replaceVariables(output, context, variables),
                () -> Identifier.parse(replaceVariables(base, context, variables)), transformers, context, variables);
    }

    /** The text with every "#NAME" replaced by the variable's value for the context. */
    public static String replaceVariables(String text, DataContext context, Map<String, Value> variables) {
        String result = text;
        for (Map.Entry<String, Value> variable : variables.entrySet()) {
            if (result.contains("#" + variable.getKey())) {
                result = result.replace("#" + variable.getKey(), variable.getValue().getAsString(context));
            }
        }
        return result;
    }

    /** An output path for a generated texture: the base with each variable and the variant appended. */
    public static String defaultOutputPath(String base, Map<String, Value> variables, String variant) {
        StringBuilder path = new StringBuilder(base);
        variables.keySet().stream().sorted().forEach(name -> path.append("_#").append(name));
        if (variant != null && !variant.isEmpty()) path.append('_').append(variant);
        return path.toString();
    }

    /** A short stable hash of the transformer list, for output paths. */
    public static String transformersHash(List<TextureTransformer> transformers) {
        return Integer.toHexString(transformers.stream().mapToInt(t -> t.getClass().getName().hashCode() * 31 + t.hashCode()).sum());
    }

    /**
     * Generates the output texture once from the source image: reads it, applies the transformers
     * and registers the result. A source that cannot be read leaves the output unregistered.
     */
    public static Identifier registerTransformed(String output, Supplier<Identifier> source, List<TextureTransformer> transformers,
                                                 DataContext context, Map<String, Value> variables) {
        Identifier id = Identifier.parse(replaceVariables(output, context, variables).toLowerCase(java.util.Locale.ROOT));
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getTextureManager().getTexture(id).getTexture() != null) return id;
        ResourceManager resources = minecraft.getResourceManager();
        if (resources == null) return id;
        try (InputStream stream = resources.open(source.get())) {
            NativeImage image = NativeImage.read(stream);
            for (TextureTransformer transformer : transformers) {
                image = transformer.transform(image, resources, name -> replaceVariables(name, context, variables));
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // This stub registers an empty GPU texture of the image's size and never uploads the
            // transformed pixels, unlike Palladium, which registers the generated image.
            minecraft.getTextureManager().register(id, new AbstractTexture() {
                {
                    texture = new GpuTexture(id.toString(), width, height);
                }
            });
        } catch (IOException e) {
            return id;
        }
        return id;
    }
}
