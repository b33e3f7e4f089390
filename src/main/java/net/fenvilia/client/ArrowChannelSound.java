/*
 * Plays a sound that follows one special arrow. register stores a factory in
 * ArrowActions.channelSound that builds the sound and hands it to the client sound manager. Each
 * tick, the sound moves to the arrow until its stop check fires.
 */
package net.fenvilia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.fenvilia.weapon.ArrowActions;
import net.fenvilia.weapon.SpecialArrow;

/** Sound that follows a special arrow: sonic arrows loop the sonic scream
 *  while they channel, all other kinds play the reel-in sound once. Stops when
 *  the arrow leaves the client's level. */
final class ArrowChannelSound extends AbstractTickableSoundInstance {

    private final SpecialArrow arrow;

    private ArrowChannelSound(SpecialArrow arrow) {
        super(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(
                        arrow.payload().kind().equals("sonic") ? "fenvilia:sonic_scream" : "fenvilia:reel_in")),
                SoundSource.PLAYERS, RandomSource.create());
        this.arrow = arrow;
        this.looping = arrow.payload().kind().equals("sonic");
        this.delay = 0;
        this.volume = looping ? 1f : 0.65f;
        this.pitch = 1f;
        position();
    }

    static void register() {
        ArrowActions.channelSound = arrow -> Minecraft.getInstance().getSoundManager()
                .play(new ArrowChannelSound(arrow));
    }

    private void position() {
        this.x = arrow.getX();
        this.y = arrow.getY();
        this.z = arrow.getZ();
    }

    @Override
    public void tick() {
        // Leaving the client's level stops either kind; a looping sound also stops once the arrow
        // is removed or stops channeling, while a one-shot plays on.
        if (arrow.level() != Minecraft.getInstance().level || (looping && (arrow.isRemoved() || !arrow.channeling()))) {
            stop();
            return;
        }
        // A removed arrow's position is not copied, so a one-shot finishes where the arrow was
        // last seen.
        if (!arrow.isRemoved()) {
            position();
        }
    }
}
