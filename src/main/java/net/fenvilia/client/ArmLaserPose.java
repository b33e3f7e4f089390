package net.fenvilia.client;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.exosuit.ArmLasers;
import net.fenvilia.power.exosuit.ArmWeaponPose;
import net.fenvilia.power.exosuit.LaserSweepMotion;
import net.fenvilia.power.exosuit.SuitModels;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.joml.Vector3f;

/** The arm-laser pose as a layered animation: eases the arms toward the aim
 *  pose while a laser_aim ability runs, and drives arms, body, torso and legs
 *  while a laser sweep is active. */
final class ArmLaserPose implements IAnimation {

    private final Avatar owner;
    /**
     * Index 0 is the left arm, 1 the right, in every per-side array here.
     */
    private final AbilityInstance<?>[] aim = new AbilityInstance[2];
    private final float[] progress = new float[2];
    private final LaserSweepMotion.Arm[] arms = new LaserSweepMotion.Arm[2];
    private float yaw;
    private float pitch;
    // body twist toward the sweep's stored yaw, weighted by the envelope, plus
    // the sweep's spin.
    private float rootYaw;
    private float weight;
    // 0-1 walk blend: damps the leg motion while the player moves.
    private float moving;
    private double time;
    private boolean sweeping;

    ArmLaserPose(Avatar owner) {
        this.owner = owner;
    }

    @Override
    public void tick(AnimationData data) {
        // Part index 1 is the suit part that holds the laser aim abilities; null when it is
        // absent.
        PowerInstance power = SuitModels.powerForPart(owner, 1);
        for (int i = 0; i < 2; i++) {
            aim[i] = power == null ? null : AbilityLookup.get(power, "laser_aim_" + (i == 0 ? "left" : "right"));
            // Tracks the aim for first person while its animation runs.
            if (aim[i] != null && aim[i].getAnimationTimerValue() > 0) {
                ScopedFirstPersonAim.track(owner, i == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT, aim[i], 0f);
            }
        }
    }

    @Override
    public void setupAnim(AnimationData data) {
        var pt = data.getPartialTick();
        for (int i = 0; i < 2; i++) {
            progress[i] = aim[i] == null ? 0f : aim[i].getAnimationTimerProgressEased(pt);
        }
        // Head yaw relative to the body, wrapped to -180..180 before the radian conversion, so the
        // aim follows the head and not the body.
        yaw = (float) Math.toRadians(Mth.wrapDegrees(Mth.rotLerp(pt, owner.yHeadRotO, owner.yHeadRot) - Mth.rotLerp(pt, owner.yBodyRotO, owner.yBodyRot)));
        // Minus 90 degrees puts a level gaze at -pi/2, raising the arm forward from hanging.
        pitch = (float) Math.toRadians(Mth.lerp(pt, owner.xRotO, owner.getXRot()) - 90);
        // Sweep age; zero or less means no sweep, and the other sweep fields then keep stale
        // values that are not read.
        int age = ArmLasers.sweep(owner);
        sweeping = age > 0;
        if (!sweeping) {
            return;
        }
        time = ArmLasers.sweepTime(owner, pt);
        weight = LaserSweepMotion.envelope(time);
        // How far the stored sweep yaw lies from the current body yaw, wrapped so the twist takes
        // the short way.
        float offset = Mth.wrapDegrees(owner.getData(ArmLasers.YAW.get()) - Mth.rotLerp(pt, owner.yBodyRotO, owner.yBodyRot));
        rootYaw = (float) Math.toRadians(offset * weight + LaserSweepMotion.spin(time));
        // Walk speed of 0.125 or more counts as fully moving.
        moving = Math.clamp(owner.walkAnimation.speed() * 8f, 0f, 1f);
        for (int i = 0; i < 2; i++) {
            arms[i] = LaserSweepMotion.arm(i, time);
        }
    }

    @Override
    public boolean isActive() {
        // Active during a sweep, or while either aim animation runs and the
        // owner is not sneaking.
        return ArmLasers.sweep(owner) > 0
                || !owner.isShiftKeyDown()
                        && ((aim[0] != null && aim[0].getAnimationTimerValue() > 0)
                                || (aim[1] != null && aim[1].getAnimationTimerValue() > 0));
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        // -1 for every bone that is not an arm.
        int side = bone.name.equals("left_arm") ? 0 : bone.name.equals("right_arm") ? 1 : -1;
        if (side >= 0) {
            if (sweeping) {
                // The sweep motion sets the arm rotation outright.
                var arm = arms[side];
                // The rotation quaternion is turned to ZYX Euler angles to match the bone's angle
                // layout.
                var angles = arm.rotation().getEulerAnglesZYX(new Vector3f());
                bone.rotation.set(angles);
                bone.position.add(arm.position());
            } else if (progress[side] > 0f) {
                // Blends from the animated pose toward the aim pose by the eased aim progress; at
                // 0 the pose is left as it was.
                bone.rotation.lerp(ArmWeaponPose.angles(side, pitch, yaw), progress[side]);
            }
            return;
        }
        if (!sweeping) {
            return;
        }
        // Body, torso and legs sway with the sweep's spin angle, scaled by the
        // envelope weight.
        double spin = Math.toRadians(LaserSweepMotion.spin(time));
        if (bone.name.equals("body")) {
            bone.rotation.y += rootYaw;
            bone.rotation.x += (float) (0.035 * Math.sin(spin) * weight);
            // Vertical bob over the sweep time.
            bone.position.y += (float) (-0.22 * Math.sin(Math.PI * time / 1.21) * weight);
        } else if (bone.name.equals("torso")) {
            bone.rotation.z += (float) (0.045 * Math.sin(spin) * weight);
            bone.rotation.y += (float) (-0.055 * Math.sin(spin) * weight);
        } else if (bone.name.equals("left_leg") || bone.name.equals("right_leg")) {
            // Legs mirror each other; movement damps the sway.
            float legSign = bone.name.equals("left_leg") ? 1f : -1f;
            // Standing keeps full sway; full walking keeps 15%.
            float damp = 1f - moving * 0.85f;
            bone.rotation.x += (float) (legSign * 0.13 * Math.sin(spin) * weight * damp);
            // Half the spin rate, so the leg yaw cycles once per two spins.
            bone.rotation.y += (float) (legSign * 0.10 * Math.sin(spin / 2) * weight * damp);
            bone.rotation.z += (float) (legSign * 0.035 * weight * damp);
            // Lifts each leg on its half of the spin, only while standing.
            bone.position.y += (float) (0.22 * Math.max(0.0, legSign * Math.sin(spin)) * weight * (1f - moving));
        }
    }
}
