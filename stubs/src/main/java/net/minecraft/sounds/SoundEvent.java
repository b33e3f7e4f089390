// Stand-in for Minecraft's SoundEvent: only the members Fenvilia uses.
package net.minecraft.sounds;

public class SoundEvent {
    private final net.minecraft.resources.Identifier location;
    /** Fixed audible range in blocks, or 0 for the default range that grows with volume. */
    private final float fixedRange;

    private SoundEvent(net.minecraft.resources.Identifier location, float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(net.minecraft.resources.Identifier location) {
        return new SoundEvent(location, 0F);
    }

    /**
     * A range of 0 or less acts as a variable range here, unlike the game, which keeps the given
     * range.
     */
    public static SoundEvent createFixedRangeEvent(net.minecraft.resources.Identifier location, float range) {
        return new SoundEvent(location, range);
    }

    public net.minecraft.resources.Identifier location() {
        return location;
    }

    /** How far the sound is heard at this volume: the fixed range, else 16 blocks per unit of volume (at least 16). */
    public float getRange(float volume) {
        return fixedRange > 0F ? fixedRange : volume > 1.0F ? 16.0F * volume : 16.0F;
    }
}
