/*
 * Raises each arm toward the view direction while an electrical aim ability is animating. Each
 * tick, tick looks up the aim ability for each arm from the electrical power. The left arm uses
 * the left stream aim, and the right arm uses the right stream aim or transfer aim, whichever has
 * the larger timer. A running discharge animation drops both, and tick also tells
 * ScopedFirstPersonAim which ability drives each side. setupAnim turns those choices into per-arm
 * progress and a target rotation, which get3DTransform blends onto the arm bones.
 */
package net.fenvilia.client;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.joml.Vector3f;

final class ElectricalAimPose implements IAnimation {
    private final Avatar owner;
    /**
     * Index 0 is the left arm and 1 the right. tick fills this, and setupAnim and isActive read
     * it.
     */
    private final AbilityInstance<?>[] aim = new AbilityInstance[2];
    private final float[] progress = new float[2];
    /**
     * Whether a non-null ability was last passed to ScopedFirstPersonAim for that side, so the
     * clearing call is made once when aiming ends, not on every idle tick.
     */
    private final boolean[] tracked = new boolean[2];
    /**
     * Target rotation in radians. x is the interpolated pitch minus 90 degrees, so pitch 0 gives
     * -90 degrees; y is head yaw relative to body yaw.
     */
    private final Vector3f angles = new Vector3f();

    ElectricalAimPose(Avatar owner) {
        this.owner = owner;
    }

    @Override
    public void tick(AnimationData data) {
        PowerInstance p = PowerUtil.getPowerHandler(owner)
                .getPowerInstance(ElectricalEnergy.POWER);
        AbilityInstance<?> discharge = p == null ? null : AbilityLookup.get(p, "discharge_animation");
        boolean discharging = discharge != null && discharge.getAnimationTimerValue() > 0;
        for (int n = 0; n < 2; n++) {
            aim[n] = p == null ? null : AbilityLookup.get(p, n == 0 ? "stream_aim_left" : "stream_aim_right");
            if (n == 1 && p != null) {
                AbilityInstance<?> transfer = AbilityLookup.get(p, "transfer_aim");
                // Transfer aim takes the right arm when there is no right stream aim or its timer
                // is larger. For example, a stream timer of 3 and a transfer timer of 5 pick
                // transfer.
                if (transfer != null && (aim[n] == null
                        || transfer.getAnimationTimerValue() > aim[n].getAnimationTimerValue()))
                    aim[n] = transfer;
            }
            if (discharging)
                aim[n] = null;
            HumanoidArm side = n == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            if (aim[n] != null && aim[n].getAnimationTimerValue() > 0) {
                ScopedFirstPersonAim.track(owner, side, aim[n], 0);
                tracked[n] = true;
            } else if (tracked[n]) {
                ScopedFirstPersonAim.track(owner, side, null, 0);
                tracked[n] = false;
            }
        }
    }

    @Override
    public void setupAnim(AnimationData data) {
        float partial = data.getPartialTick();
        for (int n = 0; n < 2; n++)
            progress[n] = aim[n] == null ? 0 : aim[n].getAnimationTimerProgressEased(partial);
        // wrapDegrees keeps the head-minus-body difference within -180 to 180, so a head yaw of
        // -170 against a body yaw of 170 gives 20 degrees, not -340.
        angles.set((float) Math.toRadians(Mth.lerp(partial, owner.xRotO, owner.getXRot()) - 90),
                (float) Math.toRadians(Mth.wrapDegrees(Mth.rotLerp(partial, owner.yHeadRotO, owner.yHeadRot)
                        - Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot))),
                0);
    }

    @Override
    public boolean isActive() {
        return aim[0] != null && aim[0].getAnimationTimerValue() > 0
                || aim[1] != null && aim[1].getAnimationTimerValue() > 0;
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        int n = bone.name.equals("left_arm") ? 0 : bone.name.equals("right_arm") ? 1 : -1;
        // Bones other than the two arms get -1 and are left alone. At progress 0.5 the arm rotates
        // halfway from its current rotation to the target.
        if (n >= 0 && progress[n] > 0)
            bone.rotation.lerp(angles, progress[n]);
    }
}
