// Stand-in for Palladium's PlaySoundAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Plays a sound when enabled; a looping sound keeps playing on the client while enabled. Sound
 * output does nothing in the stand-in.
 */
public class PlaySoundAbility extends Ability {

    public static final MapCodec<PlaySoundAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("sound").forGetter(a -> a.sound),
            Codec.BOOL.optionalFieldOf("looping", false).forGetter(a -> a.looping),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, PlaySoundAbility::new));

    private static final Serializer SERIALIZER = AbilitySerializers.register("play_sound", new Serializer());

    public final Identifier sound;
    public final boolean looping;

    public PlaySoundAbility(Identifier sound, boolean looping, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.sound = sound;
        this.looping = looping;
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Audio does nothing in the stand-in.
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return SERIALIZER;
    }

    /** Reads "palladium:play_sound". */
    public static class Serializer extends AbilitySerializer<PlaySoundAbility> {
        @Override
        public MapCodec<PlaySoundAbility> codec() {
            return CODEC;
        }
    }
}
