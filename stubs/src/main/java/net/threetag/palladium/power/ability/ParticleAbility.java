// Stand-in for Palladium's ParticleAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import java.util.List;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Shows particles around the entity while enabled; particle output does nothing in the stand-in. */
public abstract class ParticleAbility extends Ability {
    protected ParticleAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }
}
