/*
 * Starts a client-side playback when firstTick runs by handing a token-stamped Playback to a
 * replaceable static callback, and forgets the instance when lastTick runs. Whoever receives the
 * Playback can poll active(...) to learn whether its token is still current for that instance. A
 * restart issues a fresh token, so older playbacks then read as inactive. The nested Serializer
 * exposes the codec with its sound, volume and pitch fields.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class HeldSoundAbility extends Ability {
    public record Playback(LivingEntity entity, AbilityInstance<?> instance, HeldSoundAbility ability, Object token) {
    }

    /**
     * Defaults to a no-op. Whatever is assigned here receives every Playback that firstTick
     * creates, and as a static field one consumer serves all instances of this ability.
     */
    public static Consumer<Playback> playback = playback -> {
    };
    /**
     * sound is required, while volume and pitch are optional, default to 1.0 and reject negative
     * values.
     */
    public static final MapCodec<HeldSoundAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Identifier.CODEC.fieldOf("sound").forGetter(a -> a.sound), ExtraCodecs.NON_NEGATIVE_FLOAT.optionalFieldOf("volume", 1.0f).forGetter(a -> a.volume), ExtraCodecs.NON_NEGATIVE_FLOAT.optionalFieldOf("pitch", 1.0f).forGetter(a -> a.pitch), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, HeldSoundAbility::new));
    public final Identifier sound;
    public final float volume;
    public final float pitch;
    /**
     * Maps each running instance to the token of its latest playback. Weak keys let an instance
     * that is no longer referenced elsewhere drop out even without lastTick.
     */
    private final Map<AbilityInstance<?>, Object> active = new WeakHashMap<>();

    public HeldSoundAbility(Identifier sound, float volume, float pitch, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energy) {
        super(properties, state, energy);
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.HELD_SOUND.get();
    }

    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Only the client records tokens and starts playback; on the server firstTick does
        // nothing.
        if (!entity.level().isClientSide()) {
            return;
        }
        // A new object has an identity distinct from any earlier start, so a second firstTick on
        // the same instance replaces the token and the previous Playback stops reporting active.
        var token = new Object();
        this.active.put(instance, token);
        playback.accept(new Playback(entity, instance, this, token));
    }

    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) {
            this.active.remove(instance);
        }
    }

    public boolean active(Playback playback) {
        // Identity comparison: this is true only while the token is still the stored one. After
        // lastTick the lookup gives null, which never equals a token made by firstTick.
        return this.active.get(playback.instance()) == playback.token();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<HeldSoundAbility> {
        public MapCodec<HeldSoundAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, HeldSoundAbility> builder, HolderLookup.Provider lookup) {
            builder.setDescription("Client-only positional looping sound for this ability's active lifetime; stops on release, removal or world change. No server playback and no changes to other sound abilities.");
            builder.add("sound", TYPE_STRING, "Registered sound event.");
            builder.addOptional("volume", TYPE_FLOAT, "Playback volume.", 1.0f);
            builder.addOptional("pitch", TYPE_FLOAT, "Playback pitch.", 1.0f);
        }
    }
}
