/*
 * Wraps LivingEntity.onEquippedItemBroken using the HandContext attached to the entity. When the
 * context slot is 0 or 1, the context is mining, using or attacking, and the matching slot broke,
 * entity event 47 (main hand) or 48 (otherwise) is broadcast and vanilla is skipped. Otherwise
 * vanilla runs, with one remap for slot 3 mining.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.fenvilia.power.hand.HandContext;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
abstract class HandMiningBreakMixin {
    @WrapMethod(method = "onEquippedItemBroken")
    private void fenvilia$broken(Item item, EquipmentSlot slot, Operation<Void> original) {
        HandContext context = HandContext.of(this);
        // The matching slot is MAINHAND when mining and the context hand's slot otherwise. For
        // example, slot 0 mining with a broken MAINHAND broadcasts an event, while slot 2 falls
        // through to vanilla.
        if (context != null && context.slot >= 0 && context.slot < 2
                && (context.mining || context.use || context.melee)
                && slot == (context.mining ? EquipmentSlot.MAINHAND : context.hand().asEquipmentSlot())) {
            context.player.level().broadcastEntityEvent(context.player,
                    context.hand() == InteractionHand.MAIN_HAND ? (byte) 47 : (byte) 48);
            return;
        }
        // Only a mining context in slot 3 turns a MAINHAND break into OFFHAND; a null context
        // passes the slot unchanged.
        original.call(item, context != null && context.mining && context.slot == 3
                && slot == EquipmentSlot.MAINHAND ? EquipmentSlot.OFFHAND : slot);
    }
}
