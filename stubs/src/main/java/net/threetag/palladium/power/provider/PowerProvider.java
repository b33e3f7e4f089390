// Stand-in for Palladium's PowerProvider: only the members Fenvilia uses.
package net.threetag.palladium.power.provider;

public class PowerProvider {
    /** Adds to the collector the powers this provider grants the entity; a plain provider grants none. */
    public void providePowers(net.minecraft.world.entity.LivingEntity entity, net.threetag.palladium.power.EntityPowerHandler handler,
                              net.threetag.palladium.power.PowerCollector collector) {
    }

}
