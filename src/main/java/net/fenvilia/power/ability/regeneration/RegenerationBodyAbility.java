/*
 * Runs one of three body-part operations, chosen by a required string. "restore" marks missing
 * parts present on the first tick. "damage" draws three random rolls from 1 to 10 and removes
 * parts according to each roll. "immortality" relies on a high-priority death listener that
 * cancels a player's death and leaves 1 health. Body parts are integer attachments keyed
 * "fenvilia:body_part/<name>", where the code writes 0 to remove a part and 1 to restore it.
 * restoreMissingNaturalLimbs and applyRolls are static so they can be called without an ability
 * instance.
 */
package net.fenvilia.power.ability.regeneration;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.LimbLossAbility;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class RegenerationBodyAbility extends Ability {
    /**
     * The operation field has no default, so data without it fails to decode.
     */
    public static final MapCodec<RegenerationBodyAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("operation").forGetter(a -> a.operation),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, RegenerationBodyAbility::new));

    private final String operation;

    public RegenerationBodyAbility(String operation, AbilityProperties properties, AbilityStateManager stateManager,
            List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        // An unknown operation throws here, so a misspelled value fails at construction instead of
        // silently doing nothing.
        if (!List.of("damage", "restore", "immortality").contains(operation)) {
            throw new IllegalArgumentException("Unknown body operation " + operation);
        }
        this.operation = operation;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.REGENERATION_BODY.get();
    }

    /**
     * Restores a limb only if it is 0 and no installed cybernetic of a type other than
     * "Biological" occupies it, so a part with no cybernetic or a Biological one counts as
     * natural. Unlike the "restore" operation, it leaves head and body untouched.
     */
    public static void restoreMissingNaturalLimbs(LivingEntity entity) {
        for (String part : LimbLossAbility.PARTS) {
            boolean artificial = RegistryPlayerData.installedCybernetic(entity, part)
                    .filter(cybernetic -> !cybernetic.type().equals("Biological"))
                    .isPresent();
            if (!artificial && ((Integer) PlayerAttachments.get(entity, "fenvilia:body_part/" + part)) == 0) {
                PlayerAttachments.set(entity, "fenvilia:body_part/" + part, 1);
            }
        }
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // The random draws and attachment writes run only on the server, so they happen once.
        if (entity.level().isClientSide()) {
            return;
        }
        // Unlike restoreMissingNaturalLimbs, this ignores cybernetics and always sets head and
        // body to 1.
        if (operation.equals("restore")) {
            for (String part : LimbLossAbility.PARTS) {
                if (((Integer) PlayerAttachments.get(entity, "fenvilia:body_part/" + part)) == 0) {
                    PlayerAttachments.set(entity, "fenvilia:body_part/" + part, 1);
                }
            }
            PlayerAttachments.set(entity, "fenvilia:body_part/head", 1);
            PlayerAttachments.set(entity, "fenvilia:body_part/body", 1);
        } else if (operation.equals("damage")) {
            // Each draw is nextInt(10) + 1, which is 1 to 10 and matches the range applyRolls
            // accepts.
            applyRolls(entity, entity.getRandom().nextInt(10) + 1,
                    entity.getRandom().nextInt(10) + 1,
                    entity.getRandom().nextInt(10) + 1);
        }
    }

    public static void applyRolls(LivingEntity entity, int... rolls) {
        // Non-players return before validation, so bad rolls for them never throw.
        if (!(entity instanceof Player)) {
            return;
        }
        for (int roll : rolls) {
            // Every roll is checked before any write, so one bad roll leaves no partial changes.
            if (roll < 1 || roll > 10) {
                throw new IllegalArgumentException("Body roll must be 1-10");
            }
        }
        // 1-2 remove the head, 2 also removes the body and every limb;
        // 3-10 remove one limb, plus the next one when the index is even.
        for (int roll : rolls) {
            // A roll of 1 removes only the head; a roll of 2 also removes the head here and then
            // goes on to the branch below.
            if (roll <= 2) {
                PlayerAttachments.set(entity, "fenvilia:body_part/head", 0);
            }
            if (roll == 2) {
                PlayerAttachments.set(entity, "fenvilia:body_part/body", 0);
                for (String part : LimbLossAbility.PARTS) {
                    PlayerAttachments.set(entity, "fenvilia:body_part/" + part, 0);
                }
            } else if (roll > 2) {
                // Roll 3 gives index 0, which is even, so PARTS 0 and 1 go. Roll 4 gives index 1,
                // so only PARTS 1 goes. Roll 9 gives index 6, so PARTS 6 and 7 go. Roll 10 gives
                // index 7, so only PARTS 7 goes.
                int index = roll - 3;
                PlayerAttachments.set(entity, "fenvilia:body_part/" + LimbLossAbility.PARTS.get(index), 0);
                if (index % 2 == 0) {
                    PlayerAttachments.set(entity, "fenvilia:body_part/" + LimbLossAbility.PARTS.get(index + 1), 0);
                }
            }
        }
    }

    public static void registerEvents() {
        // HIGH priority runs this ahead of normal-priority death listeners. Events that are
        // already cancelled, client-side, for non-players, or for entities tagged for genetic
        // extraction pass through unchanged.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingDeathEvent.class, event -> {
            if (event.isCanceled() || event.getEntity().level().isClientSide()
                    || !(event.getEntity() instanceof Player)
                    || event.getEntity().entityTags().contains("fenvilia.genetic_extraction")) {
                return;
            }
            for (AbilityInstance<RegenerationBodyAbility> instance : AbilityLookup.enabledInstances(event.getEntity(), FenviliaAbilities.REGENERATION_BODY.get())) {
                // The first enabled "immortality" instance decides the outcome; returning right
                // away stops further instances from cancelling the same event again.
                if (instance.getAbility().operation.equals("immortality")) {
                    event.setCanceled(true);
                    // Health is set to 1 so the entity does not stay at zero health after its
                    // death is cancelled.
                    event.getEntity().setHealth(1.0f);
                    return;
                }
            }
        });
    }

    public static final class Serializer extends FenviliaAbilitySerializer<RegenerationBodyAbility> {
        @Override
        public MapCodec<RegenerationBodyAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, RegenerationBodyAbility> builder,
                HolderLookup.Provider lookup) {
            // The field is required, so it is documented with add rather than addOptional, unlike
            // the optional settings of the movement abilities.
            builder.add("operation", SettingType.simple("String"), "Operation to perform; see the ability description for supported operations.");
            builder.setDescription("Legacy cellular regeneration: three 1-10 body damage draws, restoring missing natural parts, or preventing death while enabled. No idle scans.");
        }
    }
}
