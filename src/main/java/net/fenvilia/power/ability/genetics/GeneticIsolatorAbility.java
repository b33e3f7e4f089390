/*
 * Defines an ability that runs on its first server-side tick for a player. It maps a mode-switch
 * key to a slot number and asks GeneticIsolation to extract from that slot within range, passing
 * the stamina cost and bonus power along. If extraction reports success and a success sound
 * reference is set, the referenced PlaySoundAbility is fired once by calling its own firstTick
 * directly. Both the selector reference and the sound reference are resolved within the current
 * power instance.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.genetics.GeneticIsolation;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.ability.PlaySoundAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class GeneticIsolatorAbility extends Ability {
    /**
     * range must be 0.1 to 64.0 and defaults to 2.0, and selector is required. max_stamina_cost
     * must be non-negative and defaults to 15. bonus_power defaults to biological_aptitude, and
     * success_sound is absent unless given.
     */
    public static final MapCodec<GeneticIsolatorAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(0.1, 64.0).optionalFieldOf("range", 2.0D).forGetter(a -> a.range),
            AbilityReference.CODEC.fieldOf("selector").forGetter(a -> a.selector),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("max_stamina_cost", 15).forGetter(a -> a.cost),
            Identifier.CODEC.optionalFieldOf("bonus_power", Identifier.parse("fenvilia:special_power/biological_aptitude")).forGetter(a -> a.bonusPower),
            AbilityReference.CODEC.optionalFieldOf("success_sound").forGetter(a -> a.successSound),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, GeneticIsolatorAbility::new));

    private final double range;
    private final AbilityReference selector;
    private final int cost;
    private final Identifier bonusPower;
    private final Optional<AbilityReference> successSound;

    public GeneticIsolatorAbility(double range, AbilityReference selector, int cost, Identifier bonusPower,
            Optional<AbilityReference> successSound, AbilityProperties properties, AbilityStateManager state,
            List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.range = range;
        this.selector = selector;
        this.cost = cost;
        this.bonusPower = bonusPower;
        this.successSound = successSound;
    }

    @Override
    public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.GENETIC_ISOLATOR.get(); }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // The client side and non-players return early, so isolation runs only on the server and
        // only for players.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        // Null when the selector does not resolve in this power, which makes activation do
        // nothing.
        AbilityInstance<?> selectorInstance = selector.getInstance(entity, instance.getPowerInstance());
        if (selectorInstance != null && selectorInstance.getAbility() instanceof ModeSwitchAbility) {
            // Keys "1", "2" and "3" map to those slots. Any other key, such as "4" or "a", becomes
            // slot 0, which is still passed on to GeneticIsolation.
            int slot = switch (ModeSwitchAbility.getActiveKey(selectorInstance)) { case "1" -> 1; case "2" -> 2; case "3" -> 3; default -> 0; };
            // The boolean result gates only the sound; a false return or an empty success_sound
            // skips it.
            if (GeneticIsolation.extract(player, range, slot, cost, bonusPower)) successSound.ifPresent(reference -> {
                AbilityInstance<?> soundInstance = reference.getInstance(entity, instance.getPowerInstance());
                // A reference that is missing, is not a sound ability, or points to a looping
                // sound is skipped, so only one-shot sounds are triggered here.
                if (soundInstance != null && soundInstance.getAbility() instanceof PlaySoundAbility sound && !sound.looping)
                    sound.firstTick(entity, soundInstance);
            });
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<GeneticIsolatorAbility> {
        @Override public MapCodec<GeneticIsolatorAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, GeneticIsolatorAbility> doc, HolderLookup.Provider registries) {
            doc.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            doc.add("selector", SettingType.simple("String"), "Mode-switch ability selecting the operation target or slot.");
            doc.addOptional("max_stamina_cost", SettingType.simple("Integer"), "Maximum stamina cost of the isolation operation.");
            doc.addOptional("bonus_power", SettingType.simple("Identifier"), "Additional power granted by successful genetic isolation.");
            doc.addOptional("success_sound", SettingType.simple("Identifier"), "Sound played when the operation succeeds.");
            doc.setDescription("Harvests the selected expressed special-power slot from an actively powered mob. Registry DNA metadata controls extraction; bonus_power waives max_stamina_cost.");
        }
    }
}
