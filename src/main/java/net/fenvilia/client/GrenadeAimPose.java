/*
 * Animation layer that turns arms toward the view while grenade aim abilities animate. tick looks
 * up the left and right aim abilities on the power for part 1 and tracks the active ones with
 * ScopedFirstPersonAim. setupAnim turns eased progress and interpolated head angles into per-arm
 * weights and target angles. get3DTransform then blends each arm bone's rotation toward
 * ArmWeaponPose angles by that weight. In every array, index 0 is left and index 1 is right.
 */
package net.fenvilia.client;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.exosuit.ArmWeaponPose;
import net.fenvilia.power.exosuit.SuitModels;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Turns each arm toward the view direction while its grenade aim ability
 * is animating, weighted by the eased animation progress. */
final class GrenadeAimPose implements IAnimation {

    private final Avatar owner;
    private final AbilityInstance<?>[] aim = new AbilityInstance[2];
    private final float[] progress = new float[2];
    private float pitch;
    private float yaw;

    GrenadeAimPose(Avatar owner) {
        this.owner = owner;
    }

    @Override
    public void tick(AnimationData data) {
        PowerInstance power = SuitModels.powerForPart(owner, 1);
        for (int n = 0; n < 2; n++) {
            aim[n] = power == null ? null : AbilityLookup.get(power,
                    "grenade_aim_" + (n == 0 ? "left" : "right"));
            if (aim[n] != null && aim[n].getAnimationTimerValue() > 0) {
                ScopedFirstPersonAim.track(owner, n == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT, aim[n], 0f);
            }
        }
    }

    @Override
    public void setupAnim(AnimationData data) {
        float t = data.getPartialTick();
        for (int n = 0; n < 2; n++) {
            progress[n] = aim[n] == null ? 0f : aim[n].getAnimationTimerProgressEased(t);
        }
        // Pitch is shifted by -90 degrees before conversion, so looking straight ahead (0 degrees)
        // gives -pi/2 radians.
        pitch = (float) Math.toRadians(
                Mth.lerp(t, owner.xRotO, owner.getXRot()) - 90f);
        // Yaw is head yaw relative to body yaw, wrapped into -180 to 180. A head at 350 and a body
        // at 10 gives -20 degrees rather than 340.
        yaw = (float) Math.toRadians(Mth.wrapDegrees(
                Mth.rotLerp(t, owner.yHeadRotO, owner.yHeadRot)
                        - Mth.rotLerp(t, owner.yBodyRotO, owner.yBodyRot)));
    }

    @Override
    public boolean isActive() {
        // Uses the same timer-above-zero test as the tracking in tick.
        return aim[0] != null && aim[0].getAnimationTimerValue() > 0
                || aim[1] != null && aim[1].getAnimationTimerValue() > 0;
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        int n = bone.name.equals("left_arm") ? 0
                : bone.name.equals("right_arm") ? 1 : -1;
        if (n >= 0 && progress[n] > 0f) {
            // A progress of 0.5 moves the rotation halfway from its current value to the aim
            // angles. Bones other than the two arms are left untouched.
            bone.rotation.lerp(ArmWeaponPose.angles(n, pitch, yaw), progress[n]);
        }
    }
}
