/*
 * Decides from the HEAD slot whether a suit wearer's AI can be used and whether the helmet is
 * sealed. Use of the AI needs a living, powered wearer whose helmet holds a chip owned by that
 * wearer's UUID. A sealed helmet needs no dressing motion in progress, a closed mask and the mask
 * ability's animation timer at zero.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.DevelopmentCosts;
import net.fenvilia.power.AbilityLookup;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class SuitAI {
    public static boolean chipItem(ItemStack stack) {
        return stack.is(DevelopmentCosts.item("ai_chip"));
    }

    public static ItemStack chip(LivingEntity entity) {
        ItemStack helmet = entity.getItemBySlot(EquipmentSlot.HEAD);
        if (!SuitModels.validRigPart(helmet, 0)) return ItemStack.EMPTY;
        // Each module template is turned into a stack with create() and tested, so the result is
        // the first copy whose created stack is the chip item.
        return ModuleCopies.first(helmet, template -> chipItem(template.create()));
    }

    public static boolean available(LivingEntity entity) {
        return entity != null && entity.isAlive()
                && SuitEnergy.powered(entity) && AIComponents.ownedBy(chip(entity), entity.getUUID());
    }

    public static boolean closed(LivingEntity entity) {
        if (entity == null || DressingMotion.active(entity))
            return false;
        ItemStack helmet = entity.getItemBySlot(EquipmentSlot.HEAD);
        if (!SuitModels.validRigPart(helmet, 0) || SuitParts.maskOpen(entity))
            return false;
        PowerInstance head = SuitModels.powerForPart(entity, 0);
        AbilityInstance<?> mask = head == null ? null : AbilityLookup.get(head, "mask");
        // A nonzero timer means the mask is still animating, so the helmet does not count as
        // closed yet.
        return mask != null && mask.getAnimationTimerValue() == 0;
    }

    private SuitAI() {
    }
}
