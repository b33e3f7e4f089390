/*
 * Hooks the point where a mob uses up the item a player holds. It reports animals given their own
 * food to GeneticResearchEvents.fed.
 */
package net.fenvilia.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.research.GeneticResearchEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MobFeedingResearchMixin {
    // Reports an animal being fed its food. Skipped entirely while no researchers are active.
    @Inject(method = "usePlayerItem", at = @At("HEAD"))
    private void fenvilia$fed(Player player, InteractionHand hand, ItemStack stack, CallbackInfo ci) {
        if (GeneticResearchEvents.activeResearchers() == 0) return;
        // Mobs that are not animals and items that are not the animal's food are ignored. Because
        // the hook sits at the head, isFood checks the stack before usePlayerItem changes it.
        if (!((Object) this instanceof Animal animal) || !animal.isFood(stack)) return;
        GeneticResearchEvents.fed(animal);
    }
}
