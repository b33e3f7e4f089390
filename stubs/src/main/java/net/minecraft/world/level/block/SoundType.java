// Stand-in for Minecraft's SoundType: only the members Fenvilia uses.
package net.minecraft.world.level.block;

/**
 * Sound types of fixed volume and pitch; in this stub METAL, GLASS, ANVIL and DEEPSLATE play the
 * stone sounds, unlike Minecraft, where each has its own sounds.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);

    public static final SoundType METAL = new SoundType(1.0F, 1.5F);

    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);

    public static final SoundType ANVIL = new SoundType(0.3F, 1.0F);

    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);

    private final float volume;

    private final float pitch;

    private final net.minecraft.sounds.SoundEvent breakSound;

    private final net.minecraft.sounds.SoundEvent stepSound;

    private final net.minecraft.sounds.SoundEvent placeSound;

    private final net.minecraft.sounds.SoundEvent hitSound;

    private final net.minecraft.sounds.SoundEvent fallSound;

    /** A sound type using the stone sounds at this volume and pitch. */
    public SoundType(float volume, float pitch) {
        this(volume, pitch, net.minecraft.sounds.SoundEvents.STONE_BREAK, net.minecraft.sounds.SoundEvents.STONE_STEP,
                net.minecraft.sounds.SoundEvents.STONE_PLACE, net.minecraft.sounds.SoundEvents.STONE_HIT, net.minecraft.sounds.SoundEvents.STONE_FALL);
    }

    public SoundType(float volume, float pitch, net.minecraft.sounds.SoundEvent breakSound, net.minecraft.sounds.SoundEvent stepSound,
                     net.minecraft.sounds.SoundEvent placeSound, net.minecraft.sounds.SoundEvent hitSound, net.minecraft.sounds.SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    public net.minecraft.sounds.SoundEvent getBreakSound() {
        return breakSound;
    }

    public net.minecraft.sounds.SoundEvent getStepSound() {
        return stepSound;
    }

    public net.minecraft.sounds.SoundEvent getPlaceSound() {
        return placeSound;
    }

    public net.minecraft.sounds.SoundEvent getHitSound() {
        return hitSound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
