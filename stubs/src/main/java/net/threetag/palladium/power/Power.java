// Stand-in for Palladium's Power: only the members Fenvilia uses.
package net.threetag.palladium.power;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.threetag.palladium.power.ability.Ability;

public class Power {
    private final Map<String, Ability> abilities;

    /** A power made of abilities by key, in order. */
    public Power(Map<String, Ability> abilities) {
        this.abilities = Collections.unmodifiableMap(new LinkedHashMap<>(abilities));
    }

    private net.threetag.palladium.icon.Icon icon;

    /** The icon shown for the power in its screen, or null when it has none. */
    public net.threetag.palladium.icon.Icon getIcon() {
        return icon;
    }

    /** The power's abilities by key, in order. */
    public Map<String, Ability> getAbilities() {
        return this.abilities;
    }
}
