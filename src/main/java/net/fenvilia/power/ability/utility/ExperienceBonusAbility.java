/*
 * Gives extra raw XP when a player picks up an experience orb, scaled by the largest multiplier
 * among that player's enabled instances of this ability. registerEvents adds a lowest-priority
 * pickup listener, and pickup then computes the bonus and grants it without touching the orb or
 * the event. The ability itself stores only the multiplier and has no tick behaviour.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Grants extra raw XP once when each orb is picked up. */
public final class ExperienceBonusAbility extends Ability {

    /**
     * The multiplier is required and limited to 1 through 1000, so a bonus can never be negative.
     */
    public static final MapCodec<ExperienceBonusAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(1, 1000).fieldOf("multiplier").forGetter(a -> a.multiplier),
            Ability.propertiesCodec(),
            Ability.stateCodec(),
            Ability.energyBarUsagesCodec()
    ).apply(i, ExperienceBonusAbility::new));

    private final double multiplier;

    public ExperienceBonusAbility(double multiplier, AbilityProperties properties, AbilityStateManager states,
                                  List<EnergyBarUsage> usages) {
        super(properties, states, usages);
        this.multiplier = multiplier;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.EXPERIENCE_BONUS.get();
    }

    public static void registerEvents() {
        // Lowest priority lets earlier listeners cancel the pickup before this one checks it. Each
        // call adds another listener, and each listener grants its own bonus on the same pickup.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ExperienceBonusAbility::pickup);
    }

    private static void pickup(PlayerXpEvent.PickupXp event) {
        // Cancelled pickups, client-side events and orbs worth zero or less get no bonus.
        if (event.isCanceled() || event.getEntity().level().isClientSide() || event.getOrb().getValue() <= 0) return;
        // A single factor prevents separately owned experience powers from compounding.
        double multiplier = 1;
        // Starting from 1 means a player with no enabled instance gets an extra of 0 and so
        // nothing.
        for (var instance : AbilityLookup.instances(event.getEntity(), ExperienceBonusAbility.class))
            if (instance.isEnabled()) multiplier = Math.max(multiplier, instance.getAbility().multiplier);
        // With an orb worth 7 and a multiplier of 2.5, extra is 7 × 1.5 = 10.5, which is floored
        // to 10 on the next line.
        double extra = event.getOrb().getValue() * (multiplier - 1);
        // The bonus is capped so that totalExperience plus the bonus cannot pass
        // Integer.MAX_VALUE, and a negative total is treated as 0 for this cap.
        int room = (int) Math.min(Integer.MAX_VALUE - Math.max(0, event.getEntity().totalExperience), Math.floor(extra));
        // Leaving the event untouched lets vanilla and other listeners process the original orb.
        if (room > 0) event.getEntity().giveExperiencePoints(room);
    }

    /**
     * Supplies the codec and the documentation text describing the bonus rules.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<ExperienceBonusAbility> {
        @Override
        public MapCodec<ExperienceBonusAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, ExperienceBonusAbility> b,
                                     HolderLookup.Provider p) {
            b.setDescription("Adds floor(orb value * (multiplier - 1)) raw XP on an uncancelled server orb pickup. "
                    + "Highest enabled multiplier wins. Never multiplies commands, XP transfers or orb denominations; "
                    + "vanilla still processes the original pickup and Mending normally. Bonus points do not repair "
                    + "Mending items. No idle tick handler.");
            b.add("multiplier", TYPE_FLOAT, "Total XP factor, 1-1000. Three gives twice the orb value as bonus plus "
                    + "its normal value.");
        }
    }
}
