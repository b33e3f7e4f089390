// Stand-in for PlayerAnimationLib's AnimationData: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation;

/** Per-frame animation input: the partial tick and the limb swing. */
public class AnimationData {
    private final float partialTick;
    private final float limbSwing;
    private final float limbSwingAmount;

    public AnimationData(float limbSwing, float limbSwingAmount, float partialTick) {
        this.limbSwing = limbSwing;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
    }

    public float getPartialTick() { return partialTick; }
}
