// Stand-in for Palladium's PalladiumHolderSet: only the members Fenvilia uses.
package net.threetag.palladium.util;

public class PalladiumHolderSet<T> {
    private final net.minecraft.core.HolderSet<T> holders;

    private PalladiumHolderSet(net.minecraft.core.HolderSet<T> holders) {
        this.holders = holders;
    }

    /** A set holding exactly the entries of {@code holders}. */
    public static <T> PalladiumHolderSet<T> direct(net.minecraft.core.HolderSet<T> holders) {
        return new PalladiumHolderSet<>(holders);
    }

    public boolean contains(net.minecraft.core.Holder<T> holder) {
        return holders.stream().anyMatch(h -> h == holder || h.equals(holder));
    }

}
