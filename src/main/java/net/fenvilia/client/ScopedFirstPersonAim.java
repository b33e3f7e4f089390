/*
 * Remembers an ability timer and a roll angle for each avatar and arm, and turns them into a yaw
 * rotation of the first-person arm. track sets or removes a source, pose reads the eased timer
 * progress for a frame, and roll applies that result to a pose stack around the arm's pivot.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Stores scope timers per arm and rolls the first-person arm while aiming. */
public final class ScopedFirstPersonAim {

    private ScopedFirstPersonAim() {}

    private record Source(AbilityInstance<?> timer, float rollDegrees) {}

    /** Eased aim progress and arm roll in degrees around +Y. */
    public record Pose(float progress, float rollDegrees) {}

    private static final Pose REST = new Pose(0F, 0F);
    /**
     * A WeakHashMap lets an avatar's entry go once nothing else holds the avatar.
     */
    private static final Map<Avatar, EnumMap<HumanoidArm, Source>> SOURCES = new WeakHashMap<>();

    public static void track(Avatar owner, HumanoidArm side, AbilityInstance<?> timer, float rollDegrees) {
        // A null timer removes that arm, and removes the owner's map once no arm is left.
        if (timer == null) {
            var arms = SOURCES.get(owner);
            if (arms != null) {
                arms.remove(side);
                if (arms.isEmpty()) SOURCES.remove(owner);
            }
            return;
        }
        var arms = SOURCES.computeIfAbsent(owner, key -> new EnumMap<>(HumanoidArm.class));
        var previous = arms.get(side);
        // The source is replaced only when the timer instance, compared by identity, or the angle
        // changes.
        if (previous == null || previous.timer() != timer || previous.rollDegrees() != rollDegrees)
            arms.put(side, new Source(timer, rollDegrees));
    }

    public static Pose pose(Avatar owner, HumanoidArm side, float partialTick) {
        var arms = SOURCES.get(owner);
        var source = arms == null ? null : arms.get(side);
        if (source == null) return REST;
        float progress = source.timer().getAnimationTimerProgressEased(partialTick);
        // Zero progress counts as rest, so roll then does nothing.
        return progress <= 0F ? REST : new Pose(progress, source.rollDegrees());
    }

    public static void roll(PoseStack stack, ModelPart arm, HumanoidArm side, boolean slim, Pose aim) {
        if (aim.progress() <= 0F || aim.rollDegrees() == 0F) return;
        PartPose bind = arm.getInitialPose();
        float halfOffset = slim ? 0.5F : 1F;
        // The pivot is the bind pose shifted by half a pixel for slim arms or one pixel otherwise,
        // plus for the left arm and minus for the right, then divided by 16 to turn model pixels
        // into blocks.
        float pivotX = (bind.x() + (side == HumanoidArm.LEFT ? halfOffset : -halfOffset)) / 16F;
        float pivotY = bind.y() / 16F;
        float pivotZ = bind.z() / 16F;
        stack.translate(pivotX, pivotY, pivotZ);
        // Translate, rotate and translate back rotates about the pivot; the angle scales with
        // progress, so 30 degrees at progress 0.5 gives 15.
        stack.mulPose(Axis.YP.rotationDegrees(aim.rollDegrees() * aim.progress()));
        stack.translate(-pivotX, -pivotY, -pivotZ);
    }
}
