/*
 * Keeps a float meter in a named entity attachment and updates it once per server tick while the
 * ability is enabled. Each tick sums the per-second rates of the configured sibling abilities, in
 * the same power instance, that are enabled. A positive sum raises the meter by sum/20 and
 * otherwise it falls by decay/20. The result is clamped to 0..maximum, snapped to the bounds when
 * within 0.001, and written only when it changes.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Persistent float meter that rises while source abilities are active and decays otherwise. */
public final class ChargeMeterAbility extends Ability {
    /**
     * Source keys are ability keys looked up in this ability's own power instance. Rates and decay
     * range from 0 to 10,000; maximum defaults to 60 and decay to 2 per second.
     */
    public static final MapCodec<ChargeMeterAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("attachment").forGetter(a -> a.attachment),
            Codec.unboundedMap(Codec.STRING, Codec.floatRange(0.0F, 10000.0F)).fieldOf("sources").forGetter(a -> a.sources),
            Codec.floatRange(0.01F, 1.0e6F).optionalFieldOf("maximum", 60.0F).forGetter(a -> a.maximum),
            Codec.floatRange(0.0F, 10000.0F).optionalFieldOf("decay_per_second", 2.0F).forGetter(a -> a.decay),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ChargeMeterAbility::new));
    private final Identifier attachment;
    private final Map<String, Float> sources;
    private final float maximum;
    private final float decay;
    public ChargeMeterAbility(Identifier attachment, Map<String, Float> sources, float maximum, float decay, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usage) {
        // Map.copyOf keeps an unmodifiable copy of the decoded sources.
        super(properties, state, usage); this.attachment = attachment; this.sources = Map.copyOf(sources); this.maximum = maximum; this.decay = decay;
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.CHARGE_METER.get(); }
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // While disabled or on the client the meter is left untouched, so it neither rises nor
        // decays.
        if (!enabled || entity.level().isClientSide()) return true;
        float rate = 0.0F;
        for (var source : sources.entrySet()) {
            // A key with no matching ability in the power instance is skipped.
            var local = AbilityLookup.get(instance.getPowerInstance(), source.getKey());
            if (local != null && local.isEnabled()) rate += source.getValue();
        }
        float old = PlayerAttachments.get(entity, attachment.toString());
        // Dividing by 20 turns per-second rates into per-tick steps. Example: enabled sources of 3
        // and 5 with old 10 give 10 + 8/20 = 10.4; with none enabled and decay 2 it gives 10 - 0.1
        // = 9.9. Enabled sources whose rates are all 0 still give rate 0, so the meter decays.
        float next = Math.clamp(old + (rate > 0.0F ? rate : -decay) / 20.0F, 0.0F, maximum);
        // Snapping removes float residue so the meter reaches exactly maximum or 0.
        if (maximum - next < 0.001F) next = maximum;
        if (next < 0.001F) next = 0.0F;
        // Writing only on change avoids touching the attachment when the meter is idle at a bound.
        if (next != old) PlayerAttachments.set(entity, attachment.toString(), next);
        return true;
    }
    public static final class Serializer extends FenviliaAbilitySerializer<ChargeMeterAbility> {
        @Override public MapCodec<ChargeMeterAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, ChargeMeterAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Persistent float attachment load meter. sources maps local ability IDs to increase per second; active sources sum. With none active, decay_per_second applies. Values clamp to 0..maximum; offline time does not advance the meter. Pair with cybernetic_key_bind charge_attachment/charge_maximum to enforce fresh press after overload. No stamina use or hardcoded implant behavior.");
            builder.add("attachment", TYPE_IDENTIFIER, "Float attachment storing the meter.");
            builder.add("sources", SettingType.simple("Map of local ability ID to float"), "Units gained per second for each enabled local ability. Simultaneous sources sum.");
            builder.addOptional("maximum", SettingType.simple("Float"), "Upper meter limit.", 60);
            builder.addOptional("decay_per_second", SettingType.simple("Float"), "Units lost each second with no source active.", 2);
        }
    }
}
