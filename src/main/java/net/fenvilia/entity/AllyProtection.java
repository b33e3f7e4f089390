/*
 * Registers a highest-priority listener that cancels incoming damage whenever protects accepts
 * both the damage source's causing entity and the victim.
 */
package net.fenvilia.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Cancels damage that a mob deals to its owner or to entities it is allied to. */
public final class AllyProtection {
    private AllyProtection() {}

    public static boolean protects(LivingEntity attacker, LivingEntity victim) {
        // Only Mob attackers count, and self-damage is left alone. An owned pet protects its owner
        // even without an alliance.
        if (!(attacker instanceof Mob) || attacker == victim) return false;
        if (attacker instanceof TamableAnimal pet && pet.isOwnedBy(victim)) return true;
        return attacker.isAlliedTo(victim);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingIncomingDamageEvent event) -> {
            if (event.getSource().getEntity() instanceof LivingEntity attacker
                    && protects(attacker, event.getEntity())) event.setCanceled(true);
        });
    }
}
