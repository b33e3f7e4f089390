// Stand-in for Palladium's FadingAbilitySound: only the members Fenvilia uses.
package net.threetag.palladium.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/**
 * A looping sound that follows an entity while one of its abilities runs, easing towards the
 * volume the subclass asks for each tick and stopping once it asks for a negative one.
 */
public abstract class FadingAbilitySound extends AbstractTickableSoundInstance {
    protected final AbilityReference reference;
    protected final LivingEntity entity;
    protected final float maxVolume;

    protected FadingAbilitySound(AbilityReference reference, LivingEntity entity, Identifier sound, SoundSource source,
                                 float maxVolume, float pitch) {
        super(BuiltInRegistries.SOUND_EVENT.getValue(sound), source, RandomSource.create());
        this.reference = reference;
        this.entity = entity;
        this.maxVolume = maxVolume;
        this.pitch = pitch;
        this.looping = true;
        this.volume = 0.01F;
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    /** The volume to ease towards for the ability instance; negative stops the sound. */
    protected abstract float targetVolume(AbilityInstance<?> instance);

    @Override
    public void tick() {
        AbilityInstance<?> instance = reference.getInstance(entity);
        float target = instance == null ? -1F : targetVolume(instance);
        if (target < 0F) {
            stop();
            return;
        }
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        volume += (Math.min(target, maxVolume) - volume) * 0.25F;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
