/*
 * Renders companion mobs with player models and player skins. extractRenderState stores each
 * companion's skin in the render state, getTextureLocation reads the body texture from it, and
 * submit picks the slim or wide model from the skin's model type before delegating to the humanoid
 * renderer. Skin lookups for companions whose profile owner is not loaded are cached per entity.
 */
package net.fenvilia.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.fenvilia.entity.HumanoidCompanion;

public final class CompanionRenderer
        extends HumanoidMobRenderer<HumanoidCompanion, AvatarRenderState, PlayerModel> {
    /**
     * Uniform 15/16 scale applied to the pose stack before the model is drawn.
     */
    static final float PLAYER_SCALE = 0.9375f;

    private final PlayerModel wide;
    private final PlayerModel slim;
    /**
     * Weak keys let a cache entry go once its companion is no longer referenced elsewhere, so
     * lookups do not outlive the entities they belong to.
     */
    private final Map<HumanoidCompanion, Supplier<PlayerSkin>> skins =
            new WeakHashMap<>();

    public CompanionRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        // The wide model passed to super becomes the initial model field, and wide keeps its own
        // reference because submit overwrites model on every frame.
        wide = model;
        slim = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        ArmorModelSet<HumanoidModel<AvatarRenderState>> armor =
                ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR,
                        context.getModelSet(), HumanoidModel::new);
        addLayer(new HumanoidArmorLayer(this, armor, armor,
                context.getEquipmentRenderer()));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(HumanoidCompanion entity,
                                   AvatarRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Runs after the base extraction so the skin is set on the state that getTextureLocation
        // and submit read later.
        state.skin = skin(entity, skins);
    }

    static PlayerSkin skin(HumanoidCompanion entity,
                           Map<HumanoidCompanion, Supplier<PlayerSkin>> skins) {
        Minecraft mc = Minecraft.getInstance();
        GameProfile profile = entity.skinProfile().partialProfile();
        Player owner = mc.level == null ? null
                : mc.level.getPlayerByUUID(profile.id());
        // A loaded client player with the profile's UUID supplies its current skin directly.
        // Otherwise the createLookup supplier is made on this companion's first request and reused
        // afterward, with get() called each time for its current value.
        return owner instanceof ClientAvatarEntity avatar ? avatar.getSkin()
                : skins.computeIfAbsent(entity, e -> mc.getSkinManager()
                        .createLookup(profile, false)).get();
    }

    @Override
    protected void scale(AvatarRenderState state, PoseStack poses) {
        poses.scale(PLAYER_SCALE, PLAYER_SCALE, PLAYER_SCALE);
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack poses,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // The base renderer reads the shared model field, so it must be switched before
        // super.submit. A slim skin gets the slim-armed model, and any other type gets the wide
        // one.
        model = state.skin.model() == PlayerModelType.SLIM ? slim : wide;
        super.submit(state, poses, collector, camera);
    }
}
