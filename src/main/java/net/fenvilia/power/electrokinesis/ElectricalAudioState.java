/*
 * Turns per-tick activity flags into sound cues. Each instance remembers the previous call's
 * flight, fast-flight and overcharge flags, so every start or end flag in a Frame is true only on
 * the call where that change happens.
 */
package net.fenvilia.power.electrokinesis;

public final class ElectricalAudioState {
    public static final float HAND_VOLUME = 0.65f, FLIGHT_VOLUME = 0.2f;
    public record Frame(boolean flightStart, boolean fastStart, boolean fastEnd, boolean overchargeStart,
            float baseVolume, float lightningVolume) {

    }

    private boolean flight, fast, overcharged;
    private int flightAge;

    public Frame update(final boolean transfer, final boolean stream, final boolean discharge, final boolean overcharge,
            final boolean flying, final boolean propelling) {
        final var flightStarted = flying && !flight;
        final var fastStarted = flying && propelling && !fast;
        final var fastStopped = fast && (!flying || !propelling);
        final var chargeStarted = overcharge && !overcharged;
        // Counts consecutive flying calls from 0, so flight volume begins on the twelfth flying
        // call in a row. Any call without flying resets the count.
        flightAge = flying ? flight ? flightAge + 1 : 0 : 0;
        var baseVolume = transfer || discharge ? HAND_VOLUME : 0.0f;
        /* Fluggeräusch erst nach 11 Ticks durchgehenden Flugs. */
        if (flying && flightAge >= 11) baseVolume = Math.max(baseVolume, FLIGHT_VOLUME);
        final var lightningVolume = stream || discharge || overcharge ? HAND_VOLUME : 0.0f;
        flight = flying; fast = flying && propelling; overcharged = overcharge;
        return new Frame(flightStarted, fastStarted, fastStopped, chargeStarted, baseVolume, lightningVolume);
    }
}
