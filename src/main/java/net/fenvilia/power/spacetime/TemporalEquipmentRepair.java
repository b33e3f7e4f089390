package net.fenvilia.power.spacetime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.threetag.palladium.power.PowerUtil;

/**
 * The equipment-repair variant of a Rewind field: while the owner sneaks, wear on the equipment
 * of living entities inside the field is rewound a step at a time.
 */
public final class TemporalEquipmentRepair {
    /** Number of passes that rewind an item's full durability; one pass runs every 10 ticks. */
    static final int PASSES_TO_FULL = 20;

    private TemporalEquipmentRepair() {
    }

    /**
     * Rewinds one step of wear on every damaged equipment stack of the living entities within
     * {@code radius} of the owner, the owner included. Entities whose time is frozen, and other
     * holders of the space-time power (peers ignore fields of other owners), are left alone.
     * Each repaired stack spends one unit of {@link TemporalWork#extra}; the pass stops when the
     * level's budget runs out.
     *
     * @return the number of stacks repaired
     */
    public static int repair(LivingEntity owner, int radius) {
        // On the client nothing is repaired and 0 is returned.
        if (!(owner.level() instanceof ServerLevel level)) return 0;
        int repaired = 0;
        // The box is a cube of side 2 * radius around the owner; the filter below cuts it to a
        // sphere. The cast to double keeps radius * radius from overflowing int; radius 8 compares
        // against 64.
        AABB area = new AABB(owner.position(), owner.position()).inflate(radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e.isAlive() && owner.distanceToSqr(e) <= (double) radius * radius)) {
            // Stopped or history-locked entities have no time to rewind.
            if (TemporalFields.biologicalRate(entity) == 0) continue;
            // The owner holds the power too, so it is exempted from the peer check.
            if (entity != owner && PowerUtil.getPowerHandler(entity)
                    .getPowerInstance(SpaceTimeTeleportation.POWER) != null) continue;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = entity.getItemBySlot(slot);
                if (stack.isEmpty() || !stack.isDamageableItem() || !stack.isDamaged()) continue;
                // The budget is checked before each stack. The count returned is exactly the
                // stacks repaired, and the whole pass ends, not just this entity.
                if (!TemporalWork.extra(level)) return repaired;
                stack.setDamageValue(restoredDamage(stack.getDamageValue(), stack.getMaxDamage()));
                repaired++;
            }
        }
        return repaired;
    }

    /**
     * The damage left after one repair pass: 1/{@value #PASSES_TO_FULL} of the maximum durability,
     * rounded up (at least one point), is taken off, never below zero.
     */
    static int restoredDamage(int damage, int maxDamage) {
        // Rounded up, so PASSES_TO_FULL passes always clear all wear.
        int step = Math.max(1, (maxDamage + PASSES_TO_FULL - 1) / PASSES_TO_FULL);
        // Example: maxDamage 250 gives step (250 + 19) / 20 = 13, so damage 20 becomes 7, then 0.
        // maxDamage 10 gives step 1.
        return Math.max(0, damage - step);
    }
}
