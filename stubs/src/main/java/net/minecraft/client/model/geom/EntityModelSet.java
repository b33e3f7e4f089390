// Stand-in for Minecraft's EntityModelSet: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The baked layer definitions of the loaded resource packs, by layer. */
public class EntityModelSet {
    private Map<ModelLayerLocation, LayerDefinition> roots = vanillaRoots();

    /**
     * The game's own layers the stand-in has, as blank placeholders with the parts their models
     * read: the player's (both arm shapes and its armour) are humanoid.
     */
    private static Map<ModelLayerLocation, LayerDefinition> vanillaRoots() {
        var mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        var root = mesh.getRoot();
        var blank = net.minecraft.client.model.geom.builders.CubeListBuilder.create();
        root.addOrReplaceChild("head", blank, PartPose.ZERO).addOrReplaceChild("hat", blank, PartPose.ZERO);
        for (String part : List.of("body", "right_arm", "left_arm", "right_leg", "left_leg")) root.addOrReplaceChild(part, blank, PartPose.ZERO);
        LayerDefinition humanoid = LayerDefinition.create(mesh, 64, 64);
        var armor = ModelLayers.PLAYER_ARMOR;
        return Map.of(ModelLayers.PLAYER, humanoid, ModelLayers.PLAYER_SLIM, humanoid,
                armor.head(), humanoid, armor.chest(), humanoid, armor.legs(), humanoid, armor.feet(), humanoid);
    }

    /** Bakes the layer; a layer no pack defines bakes to an empty part. */
    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        // A missing layer gives an empty part here; Minecraft's EntityModelSet throws instead.
        return definition == null ? new ModelPart(List.of(), Map.of()) : definition.bakeRoot();
    }
}
