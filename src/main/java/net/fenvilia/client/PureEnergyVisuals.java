/*
 * Client-side visuals and input rules for the pure-energy state and for electrical traversal.
 * register adds listeners to two buses: the mod bus gets PureEnergyLayer's registration and a
 * render-state modifier, and NeoForge.EVENT_BUS gets block-overlay suppression, attack-key
 * filtering, a per-tick physics toggle and first-person hand replacement. The static fields inside
 * and oldPhysics carry the local player's traversal state from one tick to the next, so noPhysics
 * is saved once on entering and restored once on leaving. The tick listener and the render-state
 * modifier both call PureEnergy.clientDimensions and PureEnergyLayer.phase with 0, so these run
 * for the local player each tick and for every living entity whose render state is built.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.fenvilia.power.electrokinesis.ElectricalTraversal;
import net.fenvilia.power.electrokinesis.PureEnergy;
import net.threetag.palladium.power.PowerUtil;

public final class PureEnergyVisuals {

    /**
     * Whether the local player was inside a traversal host on the previous client tick; comparing
     * it with the current value detects the entering and leaving edges.
     */
    private static boolean inside;
    /**
     * The player's own noPhysics value, captured on the tick of entering and written back on the
     * tick of leaving.
     */
    private static boolean oldPhysics;

    private PureEnergyVisuals() {
    }

    /**
     * Must be given the mod event bus: the layer registration and the render-state modifier listen
     * there, while the other three listeners go on the game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener(PureEnergyLayer::register);
        NeoForge.EVENT_BUS.addListener((RenderBlockScreenEffectEvent event) -> {
            // Cancelling this hides the in-block screen overlay while the player is inside a
            // traversal host.
            if (ElectricalTraversal.inside(event.getPlayer())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            var p = Minecraft.getInstance().player;
            // Only attack presses by an existing local player are filtered; use and pick presses
            // pass untouched.
            if (p == null || !event.isAttack())
                return;
            if (PureEnergy.handless(p)
                    || PureEnergy.active(p) && PureEnergyLayer.phase(p, 0) > 0.001f) {
                // The arm swing is hidden whenever the player is handless, or active with phase
                // above 0.001, even if the attack itself goes ahead below.
                event.setSwingHand(false);
                var power = PowerUtil.getPowerHandler(p).getPowerInstance(ElectricalEnergy.POWER);
                var traverse = power == null ? null : AbilityLookup.get(power, "pure_energy");
                // The attack proceeds only when the pure_energy ability exists on the electrical
                // energy power, is enabled, and traversal is learned; a missing power instance, a
                // missing or disabled ability, or unlearned traversal cancels it.
                if (traverse == null || !traverse.isEnabled() || !ElectricalTraversal.learned(p))
                    event.setCanceled(true);
            }
        });
        // While inside a traversal host the local player has no physics; the old
        // value is restored on leaving.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            var player = Minecraft.getInstance().player;
            if (player == null)
                return;
            var now = ElectricalTraversal.inside(player);
            // On the entering edge the current value is saved before it is forced on, so a
            // noPhysics set by something else survives the traversal.
            if (now && !inside)
                oldPhysics = player.noPhysics;
            if (now) player.noPhysics = true;
            else if (inside) player.noPhysics = oldPhysics;
            inside = now;
            // These run on every tick, whether or not the player is inside a host.
            PureEnergy.clientDimensions(player);
            PureEnergyLayer.phase(player, 0f);
        });
        bus.addListener((RegisterRenderStateModifiersEvent event) ->
                event.registerEntityModifier(new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {},
                        (entity, state) -> {
                            // The modifier is registered for all entity renderers, so non-living
                            // entities must be filtered out here.
                            if (!(entity instanceof LivingEntity living))
                                return;
                            PureEnergy.clientDimensions(living);
                            PureEnergyLayer.phase(living, 0f);
                            if (!PureEnergyLayer.visible(living) || !(state instanceof LivingEntityRenderState livingState))
                                return;
                            // When the layer is visible, the vanilla body is hidden and everything
                            // that would still be drawn with it (head item, fire, outline, shadow)
                            // is cleared.
                            livingState.isInvisible = true;
                            livingState.isInvisibleToPlayer = true;
                            livingState.headItem.clear();
                            livingState.wornHeadType = null;
                            livingState.displayFireAnimation = false;
                            livingState.outlineColor = 0;
                            livingState.shadowRadius = 0;
                            livingState.shadowPieces.clear();
                            // The three type checks are separate ifs because one state can match
                            // several; a player's avatar state is humanoid and armed as well, so
                            // all three blocks clear it.
                            if (livingState instanceof HumanoidRenderState humanoid) {
                                var empty = ItemStack.EMPTY;
                                humanoid.feetEquipment = empty;
                                humanoid.legsEquipment = empty;
                                humanoid.chestEquipment = empty;
                                humanoid.headEquipment = empty;
                            }
                            if (livingState instanceof ArmedEntityRenderState armed) {
                                armed.rightHandItemState.clear();
                                armed.leftHandItemState.clear();
                                armed.rightHandItemStack = armed.leftHandItemStack = ItemStack.EMPTY;
                            }
                            if (livingState instanceof AvatarRenderState avatar) {
                                avatar.heldOnHead.clear();
                                avatar.showCape = false;
                                avatar.showExtraEars = false;
                                avatar.showRightSleeve = false;
                                avatar.showLeftSleeve = false;
                                avatar.showRightPants = false;
                                avatar.showLeftPants = false;
                                avatar.showJacket = false;
                                avatar.showHat = false;
                                avatar.stingerCount = 0;
                                avatar.arrowCount = 0;
                                avatar.parrotOnRightShoulder = null;
                                avatar.parrotOnLeftShoulder = null;
                            }
                        }));
        NeoForge.EVENT_BUS.addListener((RenderHandEvent event) -> {
            var player = Minecraft.getInstance().player;
            if (player == null || !PureEnergyLayer.visible(player))
                return;
            // Cancelling removes the normal first-person hands and held items; at phase 0.999 or
            // higher nothing at all is drawn in their place.
            event.setCanceled(true);
            // Below full phase the hand is still drawn, with the hidden texture.
            if (PureEnergyLayer.phase(player,
                    Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)) < 0.999f)
                renderEmptyHand(event);
        });
    }

    /**
     * Draws a bare arm for the event's hand through the local player's avatar renderer, and draws
     * nothing if that renderer is not an AvatarRenderer. side is +1 for the right arm and -1 for
     * the left, which mirrors every x offset and rotation below.
     */
    private static void renderEmptyHand(RenderHandEvent event) {
        var mc = Minecraft.getInstance();
        var self = mc.player;
        var raw = mc.getEntityRenderDispatcher().getRenderer(self);
        if (!(raw instanceof AvatarRenderer<?> renderer))
            return;
        // The off hand maps to the arm opposite the main arm; for example, a left-handed player's
        // OFF_HAND gives RIGHT, so side is 1.
        var hand = event.getHand() == InteractionHand.MAIN_HAND
                ? self.getMainArm()
                : self.getMainArm().getOpposite();
        var right = hand == HumanoidArm.RIGHT;
        var side = right ? 1f : -1f;
        var swing = event.getSwingProgress();
        // Taking the square root speeds up the start of the swing: a progress of 0.25 gives
        // swingAngle 0.5, so sin(swingAngle·π) already peaks at 1 a quarter of the way through.
        var swingAngle = (float) Math.sqrt(swing);
        var pose = event.getPoseStack();
        // Paired with the popPose at the end so these transforms don't carry over to whatever the
        // pose stack draws next.
        pose.pushPose();
        // Equip progress lowers the arm by 0.6 per unit, so at progress 1 it sits 0.6 lower than
        // when fully equipped.
        pose.translate(
                side * (-0.3f * (float) Math.sin(swingAngle * Math.PI) + 0.64000005f),
                0.4f * (float) Math.sin(swingAngle * Math.PI * 2.0) - 0.6f
                        - event.getEquipProgress() * 0.6f,
                -0.4f * (float) Math.sin(swing * Math.PI) - 0.71999997f);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45f));
        pose.mulPose(Axis.YP.rotationDegrees(
                side * (float) Math.sin(swingAngle * Math.PI) * 70f));
        pose.mulPose(Axis.ZP.rotationDegrees(
                side * (float) Math.sin(swing * swing * Math.PI) * -20f));
        // The remaining fixed moves and turns place the arm model in view, each one mirrored by
        // side.
        pose.translate(-side, 3.6f, 3.5f);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 120f));
        pose.mulPose(Axis.XP.rotationDegrees(200f));
        pose.mulPose(Axis.YP.rotationDegrees(side * -135f));
        pose.translate(side * 5.6f, 0f, 0f);
        // The hand is drawn full-bright with the hidden texture.
        var hidden = Identifier.parse(
                "fenvilia:textures/models/special_power/electrokinesis/pure_hidden.png");
        if (right) renderer.renderRightHand(pose, event.getSubmitNodeCollector(), 15728880, hidden, false);
        else renderer.renderLeftHand(pose, event.getSubmitNodeCollector(), 15728880, hidden, false);
        pose.popPose();
    }

}
