// Stand-in for PlayerAnimationLib's PlayerAnimBone: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.bones;

import org.joml.Vector3f;

/** One animated bone: offset, rotation (radians) and scale on top of the model's pose. */
public class PlayerAnimBone {
    public final String name;
    public final Vector3f position = new Vector3f();
    public final Vector3f rotation = new Vector3f();
    public final Vector3f scale = new Vector3f(1F, 1F, 1F);

    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Back to no offset, no rotation and unit scale. */
    public void setToInitialPose() {
        position.zero();
        rotation.zero();
        scale.set(1F, 1F, 1F);
    }

    /** Adds the other bone's offset and rotation and multiplies in its scale. */
    public void applyOtherBone(PlayerAnimBone other) {
        position.add(other.position);
        rotation.add(other.rotation);
        scale.mul(other.scale);
    }
}
