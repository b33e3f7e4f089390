// Stand-in for Minecraft's HumanoidArmorLayer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;

/** Draws the worn armour pieces with the armour models. */
public class HumanoidArmorLayer<S extends net.minecraft.client.renderer.entity.state.HumanoidRenderState, M extends net.minecraft.client.model.HumanoidModel<S>, A extends net.minecraft.client.model.HumanoidModel<S>> extends net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> {
    private final ArmorModelSet<A> models;
    private final ArmorModelSet<A> babyModels;
    private final EquipmentLayerRenderer equipmentRenderer;

    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer, ArmorModelSet<A> models, ArmorModelSet<A> babyModels,
                              EquipmentLayerRenderer equipmentRenderer) {
        super(renderer);
        this.models = models;
        this.babyModels = babyModels;
        this.equipmentRenderer = equipmentRenderer;
    }

    /**
     * This stub draws nothing, whereas Minecraft's layer draws each worn armour piece.
     */
    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
    }
}
