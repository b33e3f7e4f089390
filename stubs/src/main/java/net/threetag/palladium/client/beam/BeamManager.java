// Stand-in for Palladium's BeamManager: only the members Fenvilia uses.
package net.threetag.palladium.client.beam;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The loaded beam configurations by id. */
public class BeamManager {
    public static final BeamManager INSTANCE = new BeamManager();
    private final Map<Identifier, BeamConfiguration> configurations = new HashMap<>();

    /** The configuration with the id, or null when no pack defines it. */
    public BeamConfiguration get(Identifier id) {
        // Nothing ever fills this map here, so get always gives null, unlike Palladium, which
        // returns loaded configurations.
        return configurations.get(id);
    }
}
