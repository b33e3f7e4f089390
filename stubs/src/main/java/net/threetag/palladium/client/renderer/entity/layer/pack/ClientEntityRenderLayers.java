// Stand-in for Palladium's ClientEntityRenderLayers: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import java.util.LinkedHashMap;
import java.util.Map;

/** The pack render layers an entity shows, with its state for each. */
public class ClientEntityRenderLayers {
    private final Map<PackRenderLayer<?>, PackRenderLayer.State> layerStates = new LinkedHashMap<>();

    public Map<PackRenderLayer<?>, PackRenderLayer.State> getLayerStates() {
        return layerStates;
    }

    /**
     * Brings the entity's layer states in line with its enabled render layer abilities (a state made
     * when a layer shows, dropped when it stops) and hands this frame's states to the render state.
     */
    public static void extract(net.minecraft.world.entity.LivingEntity entity, net.minecraft.client.renderer.entity.state.EntityRenderState renderState) {
        if (net.threetag.palladium.power.PowerUtil.getPowerHandler(entity) == null) return;
        ClientEntityRenderLayers layers = net.threetag.palladium.entity.data.PalladiumEntityData.get(entity, net.threetag.palladium.client.ClientEntityDataTypes.RENDER_LAYERS);
        java.util.Set<PackRenderLayer<?>> shown = new java.util.HashSet<>();
        for (var instance : net.threetag.palladium.power.ability.AbilityUtil.getInstances(entity)) {
            if (!instance.isEnabled() || !(instance.getAbility() instanceof net.threetag.palladium.power.ability.RenderLayerAbility ability)) continue;
            PackRenderLayer<?> layer = PackRenderLayerManager.INSTANCE.get(ability.renderLayer);
            if (layer == null) continue;
            shown.add(layer);
            layers.layerStates.computeIfAbsent(layer, l -> l.createState(net.threetag.palladium.logic.context.DataContext.forAbility(entity, instance)));
        }
        layers.layerStates.keySet().retainAll(shown);
        layers.layerStates.forEach((layer, state) -> state.extractRenderState(layer, state.getContext()));
        renderState.setRenderData(net.threetag.palladium.client.renderer.entity.state.PalladiumRenderStateKeys.RENDER_LAYERS, Map.copyOf(layers.layerStates));
    }
}
