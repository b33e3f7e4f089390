package net.fenvilia.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.weapon.ArrowDyeRecipe;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ResultSlot.class)
abstract class ArrowDyeBatchMixin {
    /**
     * The crafting grid behind this result slot, which the batch is taken from.
     */
    @Shadow @Final private CraftingContainer craftSlots;

    /**
     * Runs before the grid takes its one item per slot, while the grid still matches, so a dyed
     * batch uses up the arrows it was made from.
     */
    @Inject(method = "onTake", at = @At("HEAD"))
    private void fenvilia$dyedBatch(Player player, ItemStack stack, CallbackInfo ci) {
        // Called on every take from a result slot; the batch logic decides whether the grid holds
        // a dyed batch.
        ArrowDyeRecipe.consumeBatch(craftSlots);
    }
}
