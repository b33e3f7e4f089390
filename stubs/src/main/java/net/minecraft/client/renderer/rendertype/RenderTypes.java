// Stand-in for Minecraft's RenderTypes: only the members Fenvilia uses.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The game's render types, one per texture where they take one. */
public class RenderTypes {
    private static final Map<String, RenderType> CACHE = new HashMap<>();

    private static RenderType textured(String name, Identifier texture) {
        // Every textured type here uses the entity translucent pipeline, unlike Minecraft, where
        // the cutout and emissive types have pipelines of their own.
        return CACHE.computeIfAbsent(name + ":" + texture, key -> RenderType.create(name,
                RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT).withTexture("Sampler0", texture).createRenderSetup()));
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType armorEntityGlint() {
        return CACHE.computeIfAbsent("armor_entity_glint", key -> RenderType.create(key,
                RenderSetup.builder(RenderPipelines.EYES).createRenderSetup()));
    }

    public static RenderType debugQuads() {
        return CACHE.computeIfAbsent("debug_quads", key -> RenderType.create(key,
                RenderSetup.builder(RenderPipelines.DEBUG_QUADS).createRenderSetup()));
    }
}
