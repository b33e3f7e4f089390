// Stand-in for Minecraft's Mth: only the members Fenvilia uses.
package net.minecraft.util;

public class Mth {
    /** Moves value toward target by at most maxDelta, never past it. */
    public static float approach(float value, float target, float maxDelta) {
        maxDelta = Math.abs(maxDelta);
        return value < target ? Math.min(value + maxDelta, target) : Math.max(value - maxDelta, target);
    }

    /** Turns the angle toward the target angle the short way round, by at most maxDelta degrees. */
    public static float approachDegrees(float current, float target, float maxDelta) {
        return approach(current, current + wrapDegrees(target - current), maxDelta);
    }

    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public static final float HALF_PI = (float) (Math.PI / 2.0);

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The angle in degrees brought into [-180, 180). */
    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    /** The largest int not above the value. */
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
    /** The angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** Goes {@code delta} of the way from one angle to another, the short way round, in degrees. */
    public static float rotLerp(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }

    public static float lerp(float delta, float from, float to) {
        return from + delta * (to - from);
    }

}
