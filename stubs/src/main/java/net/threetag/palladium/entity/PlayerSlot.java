// Stand-in for Palladium's PlayerSlot: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class PlayerSlot {
    private final String key;

    private PlayerSlot(String key) {
        this.key = key;
    }

    /** The slot of the Curios slot type {@code identifier}. */
    public static PlayerSlot getCuriosSlot(String identifier) {
        return new PlayerSlot("curios:" + identifier);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerSlot other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }

}
