// Stand-in for Minecraft's EntityModelSet: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The baked layer definitions of the loaded resource packs, by layer. */
public class EntityModelSet {
    private Map<ModelLayerLocation, LayerDefinition> roots = Map.of();

    /** Bakes the layer; a layer no pack defines bakes to an empty part. */
    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        return definition == null ? new ModelPart(List.of(), Map.of()) : definition.bakeRoot();
    }
}
