// Stand-in for Minecraft's FeatureFlagSet: only the members Fenvilia uses.
package net.minecraft.world.flag;

public class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    /** The set of no feature flags. */
    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
