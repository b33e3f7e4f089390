/*
 * Drives a TemporalFields mode for a server player from the state of a sibling ability called
 * "time_technique_use" in the same power. Each enabled tick reads that input. FORWARD and REWIND
 * follow it directly, on while it is down and off while it is up. Every other mode flips once per
 * press, and the pressed set records which instances are still held so that a long press does not
 * flip the mode again. lastTick clears that record and switches held modes off.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.spacetime.TemporalFields;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class TemporalTechniqueAbility extends Ability {
    /**
     * The mode is written lower-cased, and the constructor upper-cases it when reading, so
     * "forward" and "FORWARD" decode alike.
     */
    public static final MapCodec<TemporalTechniqueAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("mode").forGetter(a -> a.mode.name().toLowerCase(Locale.ROOT)), propertiesCodec(),
            stateCodec(), energyBarUsagesCodec()
    ).apply(instance, TemporalTechniqueAbility::new));

    private final TemporalFields.Mode mode;
    /**
     * Holds instances whose input was down on an earlier tick; this is the edge detector for
     * toggle modes. Its weak keys let dropped instances be collected.
     */
    private final Set<AbilityInstance<?>> pressed = Collections.newSetFromMap(new WeakHashMap<>());

    public TemporalTechniqueAbility(String mode, AbilityProperties properties, AbilityStateManager state,
                                    List<EnergyBarUsage> energyBarUsages) {
        super(properties, state, energyBarUsages);
        // Enum.valueOf throws IllegalArgumentException for a name outside TemporalFields.Mode, so
        // an unknown mode fails construction.
        this.mode = TemporalFields.Mode.valueOf(mode.toUpperCase(Locale.ROOT));
    }

    /**
     * Held modes mirror the input every tick instead of toggling.
     */
    private boolean held() {
        return mode == TemporalFields.Mode.FORWARD || mode == TemporalFields.Mode.REWIND;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.TEMPORAL_TECHNIQUE.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (enabled && entity instanceof ServerPlayer user) {
            var input = instance.getPowerInstance().getAbilities().get("time_technique_use");
            // A missing "time_technique_use" ability counts as not pressed.
            boolean down = input != null && input.isEnabled();
            if (held()) {
                TemporalFields.set(user, mode, down);
            } else if (down && this.pressed.add(instance)) {
                TemporalFields.set(user, mode, !TemporalFields.active(user, mode));
            }
            // Releasing clears the record so the next press toggles again.
            if (!down) this.pressed.remove(instance);
        }
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Forgets a press in progress so it cannot swallow the first toggle after re-enabling.
        // Only held modes are switched off here; toggled modes keep their current state.
        this.pressed.remove(instance);
        if (held() && entity instanceof ServerPlayer user) TemporalFields.set(user, this.mode, false);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<TemporalTechniqueAbility> {
        @Override
        public MapCodec<TemporalTechniqueAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, TemporalTechniqueAbility> builder,
                                     HolderLookup.Provider provider) {
            builder.add("mode", SettingType.simple("String"), "Selects the operation or effect mode.");
            builder.setDescription("Native time menu adapter: forward/biological rewind are held, slow/stop toggle with RMB. Held Shift changes Rewind to nearby equipped-item repair instead of biological/fuse/world-time reversal. Fields retain independent upkeep and lifecycle outside the menu; no historical Loop/Reverse behavior.");
        }
    }
}
