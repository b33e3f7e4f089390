/*
 * Lets PsychosisVisuals swap or alter the render state that the dispatcher extracts for an entity,
 * before that state is rendered.
 */
package net.fenvilia.mixin;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.fenvilia.client.PsychosisVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
abstract class PsychosisDisguiseMixin {
    @Inject(method = "extractEntity", at = @At("RETURN"), cancellable = true)
    private void fenvilia$disguise(Entity e, float partial, CallbackInfoReturnable<EntityRenderState> cir) {
        // The return value is replaced on every call, so disguise decides the state for all
        // entities, not only disguised ones. It receives the original state and the partial tick.
        cir.setReturnValue(PsychosisVisuals.disguise(e, cir.getReturnValue(), partial));
    }
}
