package net.fenvilia.client;

/** Pure arithmetic for the energy bar's filled width. */
public final class ElectricalHudGeometry {
    /**
     * Any positive energy shows at least one pixel, and overcharge is capped at full width, e.g. 1
     * of 1000 in 170 gives 1, and 2000 of 1000 gives 170.
     */
    public static int fillWidth(long energy, long capacity, int width) {
        return energy > 0 && capacity > 0 && width > 0
                ? Math.max(1, (int) Math.round(width * Math.min(1d, (double) energy / capacity))) : 0;
    }

    private ElectricalHudGeometry() {
    }
}
