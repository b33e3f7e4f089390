// Stand-in for Palladium's PlaySoundAction: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.util.PlayerUtil;

public class PlaySoundAction extends Action {
    private static final ActionSerializer<PlaySoundAction> SERIALIZER = new ActionSerializer<>() {
        @Override
        public MapCodec<PlaySoundAction> codec() {
            return RecordCodecBuilder.mapCodec(i -> i.group(
                    Identifier.CODEC.fieldOf("sound").forGetter(a -> a.sound),
                    Codec.FLOAT.optionalFieldOf("volume", 1.0F).forGetter(a -> a.volume),
                    Codec.FLOAT.optionalFieldOf("pitch", 1.0F).forGetter(a -> a.pitch)
            ).apply(i, PlaySoundAction::new));
        }
    };

    public final Identifier sound;
    public final float volume;
    public final float pitch;

    /** Plays the sound at the context entity (or block) for the players around. */
    public PlaySoundAction(Identifier sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public boolean execute(DataContext context) {
        Level level = context.getLevel();
        if (level == null || level.isClientSide()) return false;
        Vec3 at = context.getEntity() != null ? context.getEntity().position()
                : context.getBlockPos() != null ? context.getBlockPos().getCenter() : null;
        if (at == null) return false;
        PlayerUtil.playSoundToAll(level, at.x, at.y, at.z, 16.0D * Math.max(1.0F, this.volume), this.sound, SoundSource.PLAYERS, this.volume, this.pitch);
        return true;
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        return SERIALIZER;
    }
}
