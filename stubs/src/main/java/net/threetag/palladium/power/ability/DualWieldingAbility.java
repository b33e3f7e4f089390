// Stand-in for Palladium's DualWieldingAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Lets the player use the items in both hands at once. */
public abstract class DualWieldingAbility extends Ability {
    protected DualWieldingAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    /** Whether an enabled dual wielding ability runs on the player. */
    public static boolean isActive(Player player) {
        for (AbilityInstance<?> instance : AbilityUtil.getInstances(player)) {
            if (instance.isEnabled() && instance.getAbility() instanceof DualWieldingAbility) return true;
        }
        return false;
    }
}
