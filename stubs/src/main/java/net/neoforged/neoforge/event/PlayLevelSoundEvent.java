// Stand-in for NeoForge's PlayLevelSoundEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A sound about to be played in a level; listeners may change it or cancel it. */
public abstract class PlayLevelSoundEvent {
    private final Level level;
    /**
     * Final without setters, so unlike NeoForge a listener cannot change the sound, source or
     * volume.
     */
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final float newVolume;
    private boolean canceled;
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.newVolume = volume;
    }

    public Level getLevel() { return level; }
    /** The sound, or null when a listener removed it. */
    public Holder<SoundEvent> getSound() { return sound; }
    public SoundSource getSource() { return source; }
    public float getNewVolume() { return newVolume; }

    /** A sound played at an entity. */
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume) {
            super(entity.level(), sound, source, volume);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }

    /** A sound played at a position. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume) {
            super(level, sound, source, volume);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}
