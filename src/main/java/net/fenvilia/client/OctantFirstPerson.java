/*
 * Draws the local player's Octant pack layers in first person while the timer of the Octant
 * deployment ability is running. During level render-state extraction, it checks the camera and
 * the power, extracts a fresh avatar render state for the player, and keeps only the layers that
 * belong to the Octant layer. That state is stored in the level render state under STATE. The
 * custom-geometry submit step later draws whatever state was stored, and isLayerOnly lets
 * renderers recognise a state built this way.
 */
package net.fenvilia.client;

import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.fenvilia.power.AbilityLookup;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerManager;
import net.threetag.palladium.client.renderer.entity.state.PalladiumRenderStateKeys;
import net.threetag.palladium.power.PowerUtil;

/** Renders only the Octant layers of the local player in first person while its deployment is active. */
public final class OctantFirstPerson {
    private static final Identifier OCTANT = Identifier.parse("fenvilia:cybernetics/octant");
    private static final Identifier FIXTURE = Identifier.parse("fenvilia:test/octant");
    /**
     * Marks avatar states built here; within this file, only extract sets it.
     */
    private static final ContextKey<Boolean> LAYER_ONLY = new ContextKey<>(Identifier.parse("fenvilia:octant_first_person_layer_only"));
    private static final ContextKey<AvatarRenderState> STATE =
            new ContextKey<>(Identifier.parse("fenvilia:octant_first_person"));

    private OctantFirstPerson() {}

    public static boolean isLayerOnly(EntityRenderState state) {
        // A state without the marker yields null, which counts as false.
        return Boolean.TRUE.equals(state.getRenderData(LAYER_ONLY));
    }

    public static void extract(ExtractLevelRenderStateEvent event) {
        // Cleared on every extraction, so a state from an earlier frame is never submitted once
        // any check below fails.
        event.getRenderState().setRenderData(STATE, null);
        var minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        var camera = event.getCamera();
        // Only the player's own non-detached camera qualifies, and spectators and sleeping players
        // are skipped.
        if (player == null || camera.entity() != player || camera.isDetached()
                || player.isSpectator() || player.isSleeping()) return;

        // The Octant power, or the test power when the test system property is set.
        var id = PowerUtil.hasPower(player, OCTANT) ? OCTANT
                : Boolean.getBoolean("fenvilia.tests.octantModel") && PowerUtil.hasPower(player, FIXTURE) ? FIXTURE : null;
        if (id == null) return;
        var power = PowerUtil.getPowerHandler(player).getPowerInstance(id);
        var deployment = power == null ? null : AbilityLookup.get(power, "deployment");
        // A missing deployment ability, or a timer at zero or below, means nothing is drawn.
        if (deployment == null || deployment.getAnimationTimerValue() <= 0) return;

        var layer = PackRenderLayerManager.INSTANCE.get(id);
        if (layer == null) return;
        // The flag passed in is true unless the tick rate manager has the player frozen.
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(!event.getLevel().tickRateManager().isEntityFrozen(player));
        var extracted = minecraft.getEntityRenderDispatcher().extractEntity(player, partial);
        if (!(extracted instanceof AvatarRenderState state)) return;
        Map<PackRenderLayer<PackRenderLayer.State>, PackRenderLayer.State> layers = (Map) state.getRenderDataOrDefault(PalladiumRenderStateKeys.RENDER_LAYERS,
                Collections.emptyMap());
        var filtered = new LinkedHashMap<>(layers);
        // An entry survives only if the Octant layer is that layer or contains it; the linked map
        // keeps the original order.
        filtered.entrySet().removeIf(entry -> !layer.isOrContains(entry.getKey()));
        if (filtered.isEmpty()) return;
        // Keep only the Octant layers and strip name tag, leash, fire, shadow and outline from the state.
        state.setRenderData(PalladiumRenderStateKeys.RENDER_LAYERS, Collections.unmodifiableMap(filtered));
        ((IAvatarAnimationState) state).playerAnimLib$setFirstPersonPass(false);
        state.setRenderData(LAYER_ONLY, true);
        state.nameTag = null;
        state.scoreText = null;
        state.leashStates = null;
        state.displayFireAnimation = false;
        state.shadowPieces.clear();
        state.shadowRadius = 0F;
        state.outlineColor = 0;
        // Stored only after every check above has passed.
        event.getRenderState().setRenderData(STATE, state);
    }

    public static void submit(SubmitCustomGeometryEvent event) {
        var levelState = event.getLevelRenderState();
        var state = levelState.getRenderData(STATE);
        if (state == null) return;
        var camera = levelState.cameraRenderState;
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // The state is drawn at the player's position minus the camera position, which gives
        // camera-relative coordinates.
        dispatcher.submit(state, camera,
                state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z,
                event.getPoseStack(), event.getSubmitNodeCollector());
    }
}
