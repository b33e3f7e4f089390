// Stand-in for Palladium's RenderTypeRegistry: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** Render type functions by name, as render layers name them in JSON. */
public class RenderTypeRegistry {
    private static final Map<String, RenderTypeFunction> BY_NAME = new LinkedHashMap<>();
    public static final RenderTypeFunction ENTITY_CUTOUT = register("entity_cutout", RenderTypes::entityCutout);
    public static final RenderTypeFunction ENTITY_TRANSLUCENT = register("entity_translucent", RenderTypes::entityTranslucent);
    public static final Codec<RenderTypeFunction> CODEC = Codec.STRING.comapFlatMap(
            name -> BY_NAME.containsKey(name) ? DataResult.success(BY_NAME.get(name)) : DataResult.error(() -> "Unknown render type: " + name),
            function -> BY_NAME.entrySet().stream().filter(e -> e.getValue() == function).map(Map.Entry::getKey).findFirst().orElse("entity_cutout"));

    private static RenderTypeFunction register(String name, RenderTypeFunction function) {
        BY_NAME.put(name, function);
        return function;
    }
}
