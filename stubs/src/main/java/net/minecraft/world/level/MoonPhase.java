// Stand-in for Minecraft's MoonPhase: only the members Fenvilia uses.
package net.minecraft.world.level;

/** The moon's phase on a night; the phase moves on by one each day, eight in all. */
public enum MoonPhase {
    FULL_MOON, WANING_GIBBOUS, THIRD_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS;

    /** The phase on the given day (day 0 is a full moon). */
    public static MoonPhase ofDay(long day) {
        return values()[(int) Math.floorMod(day, 8L)];
    }
}
