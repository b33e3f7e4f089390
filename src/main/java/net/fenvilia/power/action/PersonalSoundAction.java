/*
 * Plays one sound event only to the player in the action's context, at that player's eye height.
 * CODEC decodes a required sound identifier plus optional volume and pitch into the immutable
 * fields. The nested Serializer exposes that codec and its setting documentation. execute sends
 * the sound through PlayerUtil.playSound, and when the context entity is anything other than a
 * ServerPlayer it does nothing.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.util.PlayerUtil;

public final class PersonalSoundAction extends Action {
    /**
     * Volume must lie in 0 to 100 and pitch in 0.01 to 4, and each defaults to 1 when omitted. An
     * out-of-range value fails decoding rather than being clamped, so a pitch of 5 is rejected.
     */
    public static final MapCodec<PersonalSoundAction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("sound").forGetter(a -> a.sound),
            Codec.floatRange(0f, 100f).optionalFieldOf("volume", 1f).forGetter(a -> a.volume),
            Codec.floatRange(0.01f, 4f).optionalFieldOf("pitch", 1f).forGetter(a -> a.pitch)
    ).apply(i, PersonalSoundAction::new));

    private final Identifier sound;
    private final float volume;
    private final float pitch;

    public PersonalSoundAction(Identifier sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public boolean execute(DataContext context) {
        // The pattern match is false for a null entity and for any entity that is not a
        // ServerPlayer, so the action returns false without playing anything.
        if (context.getEntity() instanceof ServerPlayer player) {
            // The sound plays at the eye Y coordinate rather than the feet, in the category the
            // player's getSoundSource reports.
            PlayerUtil.playSound(player, player.getX(), player.getEyeY(), player.getZ(), sound,
                    player.getSoundSource(), volume, pitch);
            return true;
        }

        return false;
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        // The returned serializer's codec must be CODEC so that a saved action decodes back to
        // this type.
        return FenviliaAbilities.PERSONAL_SOUND.get();
    }

    public static final class Serializer extends ActionSerializer<PersonalSoundAction> {
        @Override
        public MapCodec<PersonalSoundAction> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Action, PersonalSoundAction> b,
                HolderLookup.Provider p) {
            b.add("sound", SettingType.simple("Identifier"), "Registered sound event to play.");
            b.addOptional("volume", SettingType.simple("Number"),
                    "Sound volume; also affects ordinary distance attenuation.");
            b.addOptional("pitch", SettingType.simple("Number"), "Sound playback pitch.");
            b.setDescription("Play one feedback sound only to the current ServerPlayer. No level broadcast, "
                    + "nearby recipients or fallback for mobs. Uses native PlayerUtil and native sound packets.");
        }
    }
}
