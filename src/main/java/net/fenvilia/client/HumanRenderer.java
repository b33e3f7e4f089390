/*
 * Renders HumanoidCompanion entities with the player's wide or slim model, an armour layer and a
 * per-entity skin. extractRenderState copies body scale, aiming and skin into a State each frame.
 * scale picks the model matching that skin's type, and setupAnim raises the main arm when aiming
 * and keeps the head at normal size.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.fenvilia.entity.Human;
import net.fenvilia.entity.HumanoidCompanion;

public final class HumanRenderer extends HumanoidMobRenderer<HumanoidCompanion, HumanRenderer.State, HumanRenderer.Model> {
    private final Model wide;
    private final Model slim;
    /**
     * Holds skin suppliers per companion for CompanionRenderer.skin. Its weak keys let an entry go
     * once the entity is no longer referenced elsewhere.
     */
    private final Map<HumanoidCompanion, Supplier<PlayerSkin>> skins = new WeakHashMap<>();

    public HumanRenderer(EntityRendererProvider.Context context) {
        // The wide player model is the default, and 0.4 is the shadow radius.
        super(context, new Model(context.bakeLayer(ModelLayers.PLAYER)), 0.4F);
        wide = model;
        slim = new Model(context.bakeLayer(ModelLayers.PLAYER_SLIM));
        var armor = ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(), Model::new);
        // The same baked armour set fills both model-set arguments.
        addLayer(new HumanoidArmorLayer<>(this, armor, armor, context.getEquipmentRenderer()));
    }

    public static final class State extends HumanoidRenderState {
        public PlayerSkin skin;
        public float growth = 1.0F;
        public boolean rangedAiming;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        // Relies on extractRenderState having set skin.
        return state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(HumanoidCompanion human, State state, float partialTicks) {
        super.extractRenderState(human, state, partialTicks);
        // Only a Human has a body scale, and it multiplies the render scale; bodyScale 0.5 halves
        // the whole entity.
        state.growth = human instanceof Human person ? person.bodyScale() : 1.0F;
        state.scale *= state.growth;
        state.rangedAiming = human.rangedAiming();
        // A Human flagged for the vanilla skin gets the default skin for its profile id. Every
        // other companion goes through CompanionRenderer with this renderer's supplier map.
        state.skin = human instanceof Human person && person.usesVanillaSkin()
                ? DefaultPlayerSkin.get(human.skinProfile().partialProfile().id())
                : CompanionRenderer.skin(human, skins);
    }

    @Override
    protected void scale(State state, PoseStack poses) {
        // Both models share this renderer, so the model is chosen on each render. The 0.9375
        // factor shrinks the entity to 15/16.
        model = state.skin.model() == PlayerModelType.SLIM ? slim : wide;
        poses.scale(0.9375F, 0.9375F, 0.9375F);
    }

    public static final class Model extends HumanoidModel<State> {
        public Model(ModelPart root) {
            super(root, RenderTypes::entityTranslucent);
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            // The main arm is pitched -90 degrees plus the head's pitch and takes the head's yaw,
            // so it points where the head looks.
            if (state.rangedAiming) {
                ModelPart arm = state.mainArm == HumanoidArm.LEFT ? leftArm : rightArm;
                arm.xRot = -1.5707964F + head.xRot;
                arm.yRot = head.yRot;
                arm.zRot = 0.0F;
            }
            // Undo the body growth on the head so it keeps its normal size.
            head.xScale = head.yScale = head.zScale = 1.0F / state.growth;
        }
    }
}
