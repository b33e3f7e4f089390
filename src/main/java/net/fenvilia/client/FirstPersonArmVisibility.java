/*
 * Hooks first-person behaviour into a player's animation controllers. Each render-layer-aware
 * controller other than the flight and openable layers receives, once, a first-person mode
 * handler, an arm configuration handler and an additive pose modifier. configure runs from the
 * entity tick for the local player and again from cameraAnimation. The weakly keyed CONFIGURED set
 * prevents repeat setup while still letting discarded controllers be collected. configuration
 * chooses which arms show from held items and abilities.
 */
package net.fenvilia.client;

import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.power.ability.utility.VisibleArmsAbility;
import net.threetag.palladium.client.animation.PalladiumAnimationManager;
import net.threetag.palladium.client.animation.RenderLayerAwareAnimationController;
import net.threetag.palladium.power.ability.AbilitySerializers;
import net.threetag.palladium.power.ability.AbilityUtil;
import net.threetag.palladium.power.ability.DualWieldingAbility;

// Toggles arm visibility for first-person perspective.
public final class FirstPersonArmVisibility {

    /**
     * The first two constructor flags differ between these constants. BOTH has both on, RIGHT
     * keeps only the first on and LEFT only the second, while the last three flags are on in all
     * of them.
     */
    private static final FirstPersonConfiguration BOTH = new FirstPersonConfiguration(true, true, true, true, true);
    private static final FirstPersonConfiguration RIGHT = new FirstPersonConfiguration(true, false, true, true, true);
    private static final FirstPersonConfiguration LEFT = new FirstPersonConfiguration(false, true, true, true, true);

    /**
     * Weak keys let a controller leave the set once nothing else references it, so a replacement
     * controller is configured afresh.
     */
    private static final Set<RenderLayerAwareAnimationController> CONFIGURED =
            Collections.newSetFromMap(new WeakHashMap<>());

    static void tick(EntityTickEvent.Post event) {
        // Only the LocalPlayer is configured from the tick. Other players are configured only when
        // cameraAnimation is called for them.
        if (event.getEntity() instanceof LocalPlayer player) configure(player);
    }

    private static void configure(AbstractClientPlayer player) {
        IAnimation flight = PlayerAnimationAccess.getPlayerAnimationLayer(
                player, PalladiumAnimationManager.CONTROLLER_FLIGHT);
        IAnimation openable = PlayerAnimationAccess.getPlayerAnimationLayer(
                player, PalladiumAnimationManager.CONTROLLER_OPENABLE);
        for (var layer : PlayerAnimationAccess.getPlayerAnimManager(player).getLayers()) {
            if (layer.right() == flight
                    || layer.right() == openable
                    || !(layer.right() instanceof RenderLayerAwareAnimationController controller)
                    // Each controller is configured only once.
                    || !CONFIGURED.add(controller)) continue;
            // The third-person model is used only while this controller plays a first-person
            // animation and animated items are on. In every other case the mode is NONE.
            controller.setFirstPersonModeHandler(ignored ->
                    !controller.isPlayingFirstPersonAnimation()
                            || !VisibleArmsAbility.animatedItems(player)
                            ? FirstPersonMode.NONE
                            : FirstPersonMode.THIRD_PERSON_MODEL);
            // The handler recomputes on every call rather than capturing a value, so a change of
            // offhand item or ability takes effect without reconfiguring.
            controller.setFirstPersonConfigurationHandler(ignored -> configuration(player));
            // Claw and missing-legs poses are applied as offsets on top of the bone.
            controller.addModifierLast(new AdditivePoseModifier(controller));
        }
    }

    // True when visible arms are enabled without animated items and a
    // first-person animation plays on a layer other than flight or openable.
    public static boolean cameraAnimation(AbstractClientPlayer player) {
        if (!VisibleArmsAbility.enabled(player) || VisibleArmsAbility.animatedItems(player))
            return false;
        // configure runs before the scan so that a controller created since the last tick has its
        // handlers before it is checked.
        configure(player);
        IAnimation flight = PlayerAnimationAccess.getPlayerAnimationLayer(
                player, PalladiumAnimationManager.CONTROLLER_FLIGHT);
        IAnimation openable = PlayerAnimationAccess.getPlayerAnimationLayer(
                player, PalladiumAnimationManager.CONTROLLER_OPENABLE);
        for (var layer : PlayerAnimationAccess.getPlayerAnimManager(player).getLayers()) {
            if (layer.right() != flight && layer.right() != openable
                    && layer.right() instanceof RenderLayerAwareAnimationController controller
                    && controller.isPlayingFirstPersonAnimation()) return true;
        }
        return false;
    }

    static FirstPersonConfiguration configuration(LivingEntity player) {
        // Both arms show if any of these holds: both-arms visibility, a non-empty offhand, an
        // enabled show-both-arms ability, or active dual wielding. Otherwise only the main arm
        // shows, so a left-handed player with an empty offhand gets LEFT.
        return VisibleArmsAbility.bothArms(player)
                || !player.getOffhandItem().isEmpty()
                || AbilityUtil.isTypeEnabled(
                        player, AbilitySerializers.SHOW_BOTH_ARMS.get())
                || player instanceof Player p && DualWieldingAbility.isActive(p)
                ? BOTH
                : player.getMainArm() == HumanoidArm.RIGHT ? RIGHT : LEFT;
    }

    // For the claw pose (all bones) and the missing-legs pose (head only) the
    // animation is computed on a fresh bone and applied onto the current one.
    private static final class AdditivePoseModifier extends AbstractModifier {

        private final AnimationController controller;
        /**
         * Scratch bones keyed by bone name. Each is created on the first request for that name and
         * reused afterwards.
         */
        private final Map<String, PlayerAnimBone> offsets = new HashMap<>();

        AdditivePoseModifier(AnimationController controller) {
            this.controller = controller;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            Animation animation = controller.getCurrentAnimationInstance();
            // A missing animation maps to an empty name, which matches no pose name and takes the
            // pass-through branch.
            String name = animation == null ? "" : animation.getNameOrId();
            if (name.equals("claw_protrusion_pose")
                    || name.equals("fenvilia:claw_protrusion_pose")
                    || ((name.equals("missing_lower_legs")
                            || name.equals("fenvilia:missing_lower_legs"))
                            && bone.getName().equals("head"))) {
                PlayerAnimBone offset = offsets.computeIfAbsent(
                        bone.getName(), PlayerAnimBone::new);
                // Resetting the scratch bone means the offset holds only this frame's animation
                // values before it is applied onto the real bone.
                offset.setToInitialPose();
                super.get3DTransform(offset);
                bone.applyOtherBone(offset);
            } else {
                // Other animations, and every bone except the head under the missing-legs pose,
                // are transformed directly.
                super.get3DTransform(bone);
            }
        }
    }
}
