/*
 * Reads JSON files under the model_scales resource folder and multiplies the x, y and z scale of
 * named parts in entity model layers. On each reload, apply copies the entity model set's root
 * layer map through the mixin accessor, rewrites the "main" layer of every listed model, and
 * installs an immutable copy. register orders this listener after the ModelLayerManager listener,
 * so the layers it looks up are already present, and before the PowerRendererManager listener,
 * which therefore runs after the scaled definitions are installed.
 */
package net.fenvilia.client.model;

import com.google.common.collect.ImmutableMap;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.fenvilia.mixin.EntityModelSetAccessor;
import net.threetag.palladium.client.model.ModelLayerManager;
import net.threetag.palladium.client.renderer.power.PowerRendererManager;

public final class StaticModelScales extends SimpleJsonResourceReloadListener<Map<Identifier, Map<String, List<Float>>>>
{
    private static final Identifier ID = Identifier.parse("fenvilia:static_model_scales");
    /**
     * The outer key is a model id, the inner key is a dot-separated part path, and listOf(3, 3)
     * requires exactly three floats, so an entry such as "body.arm": [1.5, 1, 1] is valid but a
     * two-element list fails to decode.
     */
    private static final Codec<Map<Identifier, Map<String, List<Float>>>> CODEC = Codec.unboundedMap(Identifier.CODEC,
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT.listOf(3, 3)));

    private StaticModelScales()
    {
        // Each resulting file id keeps the namespace of the pack folder it came from, which is
        // what the namespace filter in apply tests.
        super(CODEC, FileToIdConverter.json("model_scales"));
    }

    public static void register(AddClientReloadListenersEvent event)
    {
        event.addListener(ID, new StaticModelScales());
        // The first call puts this listener after ModelLayerManager's, and the second puts it
        // before PowerRendererManager's.
        event.addDependency(ModelLayerManager.ID, ID);
        event.addDependency(ID, PowerRendererManager.ID);
    }

    @Override
    protected void apply(Map<Identifier, Map<Identifier, Map<String, List<Float>>>> files,
                         ResourceManager resources,
                         ProfilerFiller profiler)
    {
        var models = (EntityModelSetAccessor) Minecraft.getInstance().getEntityModels();
        // The accessor's map is edited through a mutable copy and then replaced as a whole at the
        // end.
        var roots = new HashMap<ModelLayerLocation, LayerDefinition>(models.fenvilia$getRoots());
        for (var file : files.entrySet())
        {
            // Files outside the fenvilia namespace are skipped silently, while foreign model keys
            // inside a fenvilia file throw.
            if (!file.getKey().getNamespace().equals("fenvilia"))
                continue;
            for (var model : file.getValue().entrySet())
            {
                if (!model.getKey().getNamespace().equals("fenvilia"))
                    throw new IllegalArgumentException("Only Fenvilia models may be scaled");
                // Only the "main" layer of each listed model is scaled.
                var location = new ModelLayerLocation(model.getKey(), "main");
                var definition = roots.get(location);
                if (definition == null)
                    throw new IllegalArgumentException("Missing scaled model: " + location);
                roots.put(location, definition.apply(mesh ->
                {
                    for (var scale : model.getValue().entrySet())
                    {
                        // The split is a regex on a literal dot: "body.arm" walks from the root to
                        // "body" and scales its child "arm", while "head" skips the loop and
                        // scales a direct child of the root.
                        var parts = scale.getKey().split("\\.");
                        PartDefinition parent = mesh.getRoot();
                        for (var i = 0; i < parts.length - 1; i++)
                            parent = parent.getChild(parts[i]);
                        var name = parts[parts.length - 1];
                        var values = scale.getValue();
                        // The replacement pose keeps the part's position and rotation and
                        // multiplies its existing scales, so an xScale of 1 with a factor of 1.5
                        // becomes 1.5.
                        parent.addOrReplaceChild(name, parent.getChild(name).transformed(p -> new PartPose(p.x(), p.y(),
                                p.z(), p.xRot(), p.yRot(), p.zRot(), p.xScale() * values.get(0),
                                p.yScale() * values.get(1), p.zScale() * values.get(2))));
                    }
                    return mesh;
                }));
            }
        }
        // Replaces the whole root map even when no fenvilia files matched.
        models.fenvilia$setRoots(ImmutableMap.copyOf(roots));
    }
}
