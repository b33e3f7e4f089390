/*
 * After a horse's handleEating returns, notifies GeneticResearchEvents that the horse was fed.
 * This happens only when eating succeeded and at least one researcher is active.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.research.GeneticResearchEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractHorse.class) public abstract class HorseFeedingResearchMixin {
    @Inject(method = "handleEating", at = @At("RETURN"))
    private void fenvilia$fed(Player player, ItemStack stack, CallbackInfoReturnable<Boolean> callback) {
        // The researcher count is checked first, so the result is read only when research is
        // active; getReturnValueZ reads the boolean without boxing.
        if (GeneticResearchEvents.activeResearchers() != 0 && callback.getReturnValueZ()) GeneticResearchEvents.fed((AbstractHorse) (Object) this);
    }
}
