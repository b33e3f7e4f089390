/*
 * Validated strength falloff over a normalised radius: mode must be none, radial or lateral,
 * coreRadius in [0, 1) and edgeStrength in [0, 1]. strength keeps the base value inside the core
 * and scales it linearly down to base * edgeStrength at radius 1.
 */
package net.fenvilia.destruction;

import java.util.Set;

/** Strength attenuation over the inclusive unit interval of a destruction shape. */
public record DestructionFalloff(String mode, double coreRadius, double edgeStrength) {
    /**
     * Mode none makes strength return base unchanged, so the core and edge values here have no
     * effect.
     */
    public static final DestructionFalloff NONE = new DestructionFalloff("none", 0.2d, 0.25d);

    public DestructionFalloff {
        if (!Set.of("none", "radial", "lateral").contains(mode) || !Double.isFinite(coreRadius)
                || coreRadius < 0 || coreRadius >= 1 || !Double.isFinite(edgeStrength)
                || edgeStrength < 0 || edgeStrength > 1)
            throw new IllegalArgumentException("Invalid destruction falloff");
    }

    public float strength(float base, double radiusSq) {
        if (mode.equals("none") || edgeStrength == 1) return base;
        if (radiusSq <= coreRadius * coreRadius) return base;
        // For core 0.2, edge 0.25 and radiusSq 0.36: distance 0.6, fraction (0.6 - 0.2) / 0.8 =
        // 0.5, result base * (1 - 0.75 * 0.5) = 0.625 * base; radii past 1 are clamped to 1.
        double distance = Math.min(1.0, Math.sqrt(radiusSq));
        double fraction = (distance - coreRadius) / (1.0 - coreRadius);
        return (float) (base * (1.0 - (1.0 - edgeStrength) * fraction));
    }
}
