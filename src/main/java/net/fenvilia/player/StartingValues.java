/*
 * Maps a uniform random number and a bias onto a starting attribute from 0 to 100, and maps the
 * numbers 1 to 10 onto fixed hex color strings.
 */
package net.fenvilia.player;

public final class StartingValues {
    private StartingValues() {}

    public static int attribute(double random, double bias) {
        if (random < 0.0 || random >= 1.0 || !Double.isFinite(random) || !Double.isFinite(bias) || bias < 0.0) {
            throw new IllegalArgumentException("Expected random [0,1) and finite nonnegative bias");
        }
        // Exponential curve; a larger bias pushes results toward the low end, a near-zero bias keeps them uniform
        double curved = bias < 1.0e-8 ? random : 1.0 - Math.expm1(-bias * (1.0 - random)) / Math.expm1(-bias);
        // Each of the 101 results covers an equal 1/101 of curved, and the clamp keeps 100 as the
        // top when rounding brings curved to 1.0.
        return Math.clamp((int) Math.floor(curved * 101.0), 0, 100);
    }

    /**
     * Numbers outside 1..10 throw IllegalArgumentException instead of returning a fallback color.
     */
    public static String color(int number) {
        return switch (number) {
            case 1 -> "#ff0000";
            case 2 -> "#e26509";
            case 3 -> "#f2fb00";
            case 4 -> "#2fcc2b";
            case 5 -> "#2b92d3";
            case 6 -> "#0000FF";
            case 7 -> "#7851A9";
            case 8 -> "#FF00FF";
            case 9 -> "#ffffff";
            case 10 -> "#000000";
            default -> throw new IllegalArgumentException("Color must be 1..10");
        };
    }
}
