/*
 * World-anchor lookups for the two mark6 laser names are answered by ArmLaserAnchors, split into a
 * left or right side. Every other anchor name falls through to the original ModelUtil lookup.
 */
package net.fenvilia.mixin;

import net.minecraft.client.player.AbstractClientPlayer;
import net.fenvilia.client.ArmLaserAnchors;
import net.threetag.palladium.client.util.ModelUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ModelUtil.class)
abstract class ArmLaserAnchorMixin {

    @Inject(method = "getWorldAnchor", at = @At("HEAD"), cancellable = true)
    private static void fenvilia$laser(String name, AbstractClientPlayer owner, float partial, CallbackInfoReturnable<ModelUtil.WorldAnchor> cir) {
        if (name.equals("fenvilia:mark6_laser_left") || name.equals("fenvilia:mark6_laser_right")) {
            // Setting a return value on the cancellable HEAD callback skips the original body. The
            // side comes from the name's suffix, so the left laser name gives "left" and the right
            // one gives "right".
            cir.setReturnValue(ArmLaserAnchors.anchor(name.endsWith("left") ? "left" : "right", owner, partial));
        }
    }
}
