/*
 * Pure arithmetic for the stamina percentage that is shown and the maximum kept after death.
 */
package net.fenvilia.power;

/** Stamina display percentage and death loss formulas. */
public final class StaminaFormula {
    private StaminaFormula() {}

    public static int displayPercentage(int current, int maximum) {
        return maximum <= 0 ? 0 : Math.clamp(Math.round(current * 100.0 / maximum), 0, 100);
    }

    public static int remainingAfterDeath(int maximum, int path) {
        return remainingAfterDeath(maximum, path, 2.0);
    }

    /**
     * Maxima of 20 or less are spared, and path 4 multiplies the loss by 15. For example, maximum
     * 200 at 2% loses 60 on path 4, leaving 140, while other paths lose 4.
     */
    public static int remainingAfterDeath(int maximum, int path, double basePercentage) {
        if (!Double.isFinite(basePercentage)) throw new IllegalArgumentException("Death loss must be finite");
        if (maximum <= 20) return maximum;
        double lost = Math.min(100.0, Math.clamp(basePercentage, 0.0, 100.0) * (path == 4 ? 15 : 1));
        return maximum - (int) (maximum * (lost / 100.0));
    }
}
