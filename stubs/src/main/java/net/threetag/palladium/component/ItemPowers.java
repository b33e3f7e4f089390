// Stand-in for Palladium's ItemPowers: only the members Fenvilia uses.
package net.threetag.palladium.component;

/** The powers an item grants, per player slot it is worn in. */
public record ItemPowers(java.util.Map<net.threetag.palladium.entity.PlayerSlot, net.threetag.palladium.util.PalladiumHolderSet<net.threetag.palladium.power.Power>> powers) {
    public ItemPowers {
        powers = java.util.Map.copyOf(powers);
    }

    /** Whether the item grants {@code power} in {@code slot}. */
    public boolean contains(net.threetag.palladium.entity.PlayerSlot slot, net.minecraft.core.Holder<net.threetag.palladium.power.Power> power) {
        var set = powers.get(slot);
        return set != null && set.contains(power);
    }
}
