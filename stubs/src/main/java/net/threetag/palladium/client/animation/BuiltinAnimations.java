// Stand-in for Palladium's BuiltinAnimations: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

/** Palladium's built-in first-person poses. */
public class BuiltinAnimations {
    /**
     * Aiming: moves the first-person hand of {@code arm} from its rest place (progress 0) to the
     * middle of the view, slightly raised (progress 1).
     */
    public static void firstPersonAim(PoseStack stack, HumanoidArm arm, float progress) {
        if (progress <= 0.0F) return;
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        stack.translate(-side * 0.56F * progress, 0.08F * progress, 0.0F);
    }
}
