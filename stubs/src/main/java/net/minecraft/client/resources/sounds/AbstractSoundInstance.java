// Stand-in for Minecraft's AbstractSoundInstance: only the members Fenvilia uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound instance with its position, volume, pitch, looping and start delay in fields. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1F;
    protected float pitch = 1F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        // A null sound gives a null id here, whereas Minecraft's constructor reads the sound's
        // location without a check.
        this.identifier = sound == null ? null : sound.location();
        this.source = source;
        this.random = random;
    }

    @Override public Identifier getIdentifier() { return identifier; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundSource getSource() { return source; }
}
