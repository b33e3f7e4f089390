/*
 * Animation layer that blends each arm toward an aiming pose driven by two left/right aim
 * abilities from a suit power. tick() looks up the abilities and passes any with a running timer
 * to ScopedFirstPersonAim. setupAnim() caches the eased progress and the head pitch and yaw
 * relative to the body. get3DTransform() then applies the blend to the arm bones, so it relies on
 * setupAnim having run first in the frame.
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

final class HeavyArmAimPose implements IAnimation {
    private final Avatar owner;
    /**
     * Index 0 is the left arm and index 1 the right; the same indexing is used by progress and by
     * ArmWeaponPose.angles.
     */
    private final AbilityInstance<?>[] aim = new AbilityInstance[2];
    private final float[] progress = new float[2];
    private float pitch, yaw;

    HeavyArmAimPose(Avatar owner) {
        this.owner = owner;
    }

    @Override
    public void tick(AnimationData data) {
        // With no power for part 1, both abilities become null and the layer goes inactive.
        PowerInstance p = SuitModels.powerForPart(owner, 1);
        for (int n = 0; n < 2; n++) {
            aim[n] = p == null ? null : AbilityLookup.get(p, "heavy_arm_aim_" + (n == 0 ? "left" : "right"));
            if (aim[n] != null && aim[n].getAnimationTimerValue() > 0) {
                ScopedFirstPersonAim.track(owner, n == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT, aim[n], 0F);
            }
        }
    }

    @Override
    public void setupAnim(AnimationData data) {
        float t = data.getPartialTick();
        for (int n = 0; n < 2; n++) {
            progress[n] = aim[n] == null ? 0F : aim[n].getAnimationTimerProgressEased(t);
        }
        // Pitch is shifted by −90° before conversion, so looking level gives −π/2.
        pitch = (float) Math.toRadians(Mth.lerp(t, owner.xRotO, owner.getXRot()) - 90F);
        // Head yaw minus body yaw, wrapped to ±180°; head 350° against body 10° gives −20°, about
        // −0.349 rad.
        yaw = (float) Math.toRadians(Mth.wrapDegrees(
                Mth.rotLerp(t, owner.yHeadRotO, owner.yHeadRot)
                        - Mth.rotLerp(t, owner.yBodyRotO, owner.yBodyRot)));
    }

    @Override
    public boolean isActive() {
        return (aim[0] != null && aim[0].getAnimationTimerValue() > 0)
                || (aim[1] != null && aim[1].getAnimationTimerValue() > 0);
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        // Any bone other than the two arms gets −1 and is left unchanged.
        int n = bone.name.equals("left_arm") ? 0 : bone.name.equals("right_arm") ? 1 : -1;
        if (n >= 0 && progress[n] > 0) {
            // Blends from the bone's current rotation; progress 0.5 lands halfway to the weapon
            // angles.
            bone.rotation.lerp(ArmWeaponPose.angles(n, pitch, yaw), progress[n]);
        }
    }
}
