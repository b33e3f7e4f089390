/*
 * An animation layer that rotates the suit's arms toward the player's view while the wrist missile
 * ability (right arm) or bunker missile ability (left arm) is animating. tick fetches both
 * abilities from the suit power and passes them to ScopedFirstPersonAim.track. setupAnim turns
 * head yaw relative to the body, together with pitch, into target arm angles and eased progress,
 * and get3DTransform blends each arm bone toward its target by that progress. isActive keeps the
 * layer running while either ability's animation timer is above zero.
 */
package net.fenvilia.client;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.exosuit.SuitModels;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.joml.Vector3f;

final class WristAimPose implements IAnimation {
    private final Avatar owner;
    private AbilityInstance<?> arm;
    private AbilityInstance<?> leftArm;
    private final Vector3f angles = new Vector3f();
    private final Vector3f leftAngles = new Vector3f();
    private float progress;
    private float leftProgress;

    WristAimPose(Avatar owner) {
        this.owner = owner;
    }

    @Override
    public void tick(AnimationData data) {
        // When no power is found, both abilities become null, which sets both progress values to 0
        // and makes isActive false.
        PowerInstance power = SuitModels.powerForPart(this.owner, 1);
        this.arm = power == null ? null : AbilityLookup.get(power, "wrist_missile_arm");
        this.leftArm = power == null ? null : AbilityLookup.get(power, "bunker_missile_arm");
        ScopedFirstPersonAim.track(this.owner, HumanoidArm.RIGHT, this.arm, 0F);
        ScopedFirstPersonAim.track(this.owner, HumanoidArm.LEFT, this.leftArm, -90F);
    }

    @Override
    public void setupAnim(AnimationData data) {
        float partial = data.getPartialTick();
        this.progress = this.arm == null ? 0F : this.arm.getAnimationTimerProgressEased(partial);
        this.leftProgress = this.leftArm == null ? 0F : this.leftArm.getAnimationTimerProgressEased(partial);
        // When neither arm is animating, the angles keep stale values. They go unused, because
        // get3DTransform also requires a positive progress.
        if (this.progress <= 0F && this.leftProgress <= 0F) return;
        float yaw = (float) Math.toRadians(Mth.wrapDegrees(
                Mth.rotLerp(partial, this.owner.yHeadRotO, this.owner.yHeadRot)
                        - Mth.rotLerp(partial, this.owner.yBodyRotO, this.owner.yBodyRot)));
        float pitch = (float) Math.toRadians(
                Mth.lerp(partial, this.owner.xRotO, this.owner.getXRot()) - 90F);
        this.leftAngles.set(pitch, yaw, 0F);
        // The left arm uses pitch and yaw directly. The right arm gets the same aim converted by
        // atan2 and asin into another Euler set, with the asin input clamped to [-1, 1] so that
        // rounding cannot produce NaN. For example, yaw 0 and pitch -π/2 give the left arm (-π/2,
        // 0, 0) and the right arm (-π/2, 0, π/2).
        this.angles.set((float) Math.atan2(Math.cos(yaw) * Math.sin(pitch), Math.sin(yaw)),
                (float) Math.asin(Mth.clamp(-Math.cos(yaw) * Math.cos(pitch), -1D, 1D)),
                (float) Math.atan2(-Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch)));
    }

    @Override
    public boolean isActive() {
        return this.arm != null && this.arm.getAnimationTimerValue() > 0
                || this.leftArm != null && this.leftArm.getAnimationTimerValue() > 0;
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        // lerp blends from the bone's current rotation, so a progress of 0.5 moves halfway toward
        // the aim angles.
        if (bone.name.equals("right_arm") && this.progress > 0F) bone.rotation.lerp(this.angles, this.progress);
        else if (bone.name.equals("left_arm") && this.leftProgress > 0F) {
            bone.rotation.lerp(this.leftAngles, this.leftProgress);
        }
    }
}
