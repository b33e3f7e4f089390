/*
 * Turns two fixed input abilities of the owning power, time_technique_use and
 * time_technique_secondary, into press and release edges and forwards them to TemporalHistory for
 * server players, according to the configured kind. Each tick packs both inputs into a bit mask,
 * compares it with the mask stored for that ability instance on the previous tick, then stores the
 * new one. lastTick forgets the mask and, for reversal, releases any hold.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.spacetime.TemporalHistory;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class TemporalHistoryAbility extends Ability {
    /**
     * The mode is written back as the kind's lowercase name, so re-encoding keeps the mode as
     * configured.
     */
    public static final MapCodec<TemporalHistoryAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("mode").forGetter(a -> a.kind.name().toLowerCase(Locale.ROOT)),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, TemporalHistoryAbility::new));
    private final TemporalHistory.Kind kind;
    /**
     * Last tick's input mask per instance, held per ability object; weak keys let an entry go once
     * its instance is otherwise unreachable.
     */
    private final Map<AbilityInstance<?>, Integer> pressed = new WeakHashMap<>();

    public TemporalHistoryAbility(String mode, AbilityProperties properties, AbilityStateManager states,
                                  List<EnergyBarUsage> costs) {
        super(properties, states, costs);
        // Mode matches Kind names case-insensitively; an unknown mode makes valueOf throw
        // IllegalArgumentException.
        kind = TemporalHistory.Kind.valueOf(mode.toUpperCase(Locale.ROOT));
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.TEMPORAL_HISTORY.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean selected) {
        if (!selected || !(entity instanceof ServerPlayer player)) return true;
        var abilities = instance.getPowerInstance().getAbilities();
        // Bit 1 is the use input, bit 2 the secondary; both abilities must exist in the power, as
        // their lookups are used without a null check. E.g. use held and secondary just pressed
        // gives before 1, now 3.
        int now = (abilities.get("time_technique_use").isEnabled() ? 1 : 0)
                | (abilities.get("time_technique_secondary").isEnabled() ? 2 : 0);
        int before = pressed.getOrDefault(instance, 0);
        // A secondary press toggles the loop and a use press returns to it; if both rise in one
        // tick, the toggle runs first.
        if (kind == TemporalHistory.Kind.LOOP) {
            if ((now & 2) != 0 && (before & 2) == 0) TemporalHistory.toggleLoop(player);
            if ((now & 1) != 0 && (before & 1) == 0) TemporalHistory.returnLoop(player);
        } else {
            // Other kinds press reversal when use goes down and release it when use comes up; the
            // secondary input is ignored.
            if ((now & 1) != 0 && (before & 1) == 0) TemporalHistory.pressReversal(player);
            if ((now & 1) == 0 && (before & 1) != 0) TemporalHistory.releaseReversal(player);
        }
        pressed.put(instance, now);
        return true;
    }

    /**
     * Forgetting the mask makes a still-held input count as a new press on the next selection;
     * reversal is released here because tick will never see the release of an input held through
     * deselection.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        pressed.remove(instance);
        if (kind == TemporalHistory.Kind.REVERSAL && entity instanceof ServerPlayer player)
            TemporalHistory.releaseReversal(player);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<TemporalHistoryAbility> {
        public MapCodec<TemporalHistoryAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, TemporalHistoryAbility> b,
                                     HolderLookup.Provider p) {
            b.add("mode", SettingType.simple("String"), "Selects the operation or effect mode.");
            b.setDescription("Shared transient physical history: loop uses LMB save/cancel and RMB return/renew, reversal uses first RMB record and next held RMB replay. "
                    + "Resource/expiry/death handling stays in TemporalHistory.");
        }
    }
}
