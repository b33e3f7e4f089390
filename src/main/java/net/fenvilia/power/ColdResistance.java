/*
 * Cancels incoming frost damage for entities whose cold resistance immunity ability currently
 * passes its unlock and enable conditions. The damage diagnostics report the same check, active.
 */
package net.fenvilia.power;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.PowerUtil;

/** Frost immunity follows the unlock and enable conditions of the cold resistance immunity ability. */
public final class ColdResistance {
    private ColdResistance() {
    }

    /**
     * Evaluates the ability's unlocking and enabling conditions live, in a fresh data context,
     * rather than reading stored state. Returns false when the attributes power or the ability is
     * missing.
     */
    public static boolean active(final LivingEntity entity) {
        var handler = PowerUtil.getPowerHandler(entity);
        var power = handler.getPowerInstance(Identifier.parse("fenvilia:attributes"));
        if (power == null) return false;
        var ability = AbilityLookup.get(power, "cold_resistance_immunity");
        if (ability == null) return false;
        var manager = ability.getAbility().getStateManager();
        var context = DataContext.forAbility(entity, ability);
        return manager.getUnlockingHandler().check(entity, ability, context)
                && manager.getEnablingHandler().check(entity, ability, context);
    }

    public static void register() {
        // The tag key is built once at registration and reused by every damage event.
        var frost = TagKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:frost"));
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            // Frost damage is cancelled only on the server side, and only for damage types in the
            // fenvilia:frost tag.
            if (!event.getEntity().level().isClientSide() && event.getSource().is(frost)
                    && active(event.getEntity()))
                event.setCanceled(true);
        });
    }
}
