// Stand-in for Minecraft's WalkAnimationState: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** A living entity's limb swing: speed eased toward a target, position advanced by speed. */
public class WalkAnimationState {
    private float speed;
    private float position;

    /** Eases the speed toward the target by the factor and advances the position, scaled. */
    public void update(float targetSpeed, float factor, float scale) {
        speed += (targetSpeed - speed) * factor;
        position += speed * scale;
    }

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }
}
