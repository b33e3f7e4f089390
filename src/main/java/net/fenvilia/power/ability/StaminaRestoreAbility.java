/*
 * Tops up stamina once when the ability is enabled. It fills a fraction of the gap between current
 * stamina and a limit derived from maximum stamina and, optionally, cybernetic stability. The
 * codec reads fraction and respect_stability ahead of the common ability fields, and the
 * constructor takes them in that same order. All the work happens in firstTick on the server, and
 * nothing here changes stamina afterwards.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class StaminaRestoreAbility extends Ability {
    /**
     * fraction must decode within 0 to 1 and defaults to a full top-up, while respect_stability
     * defaults to on.
     */
    public static final MapCodec<StaminaRestoreAbility> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.floatRange(0F, 1F).optionalFieldOf("fraction", 1F).forGetter(ability -> ability.fraction),
                    Codec.BOOL.optionalFieldOf("respect_stability", true).forGetter(ability -> ability.respectStability),
                    propertiesCodec(), stateCodec(), energyBarUsagesCodec()
            ).apply(instance, StaminaRestoreAbility::new));

    private final float fraction;
    private final boolean respectStability;

    public StaminaRestoreAbility(float fraction, boolean respectStability, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.fraction = fraction;
        this.respectStability = respectStability;
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        int max = (Integer) PlayerAttachments.get(entity, "fenvilia:stamina/max");
        // An unset maximum falls back to 50
        if (max == 0) max = 50;
        // Stability acts as a percentage that shrinks the reachable limit. With respect_stability
        // off, the limit is the whole maximum.
        int stability = respectStability ? RegistryPlayerData.effectiveCyberneticStability(entity) : 0;
        // The product is computed in long so it can't overflow, and a negative maximum counts as
        // 0. Example: max 80 and stability 25 give 80 * 75 / 100 = 60.
        int limit = (int) ((long) Math.max(0, max) * (100 - stability) / 100L);
        int current = (Integer) PlayerAttachments.get(entity, "fenvilia:stamina");
        // Stamina at or above the limit is left untouched, so restoring never lowers a value.
        if (current < limit) {
            // Restores the fraction of the gap, rounded up, so any positive fraction gives at
            // least one point, and Math.min holds the result at the limit. Example: current 30,
            // limit 60 and fraction 0.5 give ceil(15) = 15, so stamina becomes 45. With fraction 1
            // it becomes 60, and with fraction 0 nothing changes.
            PlayerAttachments.set(entity, "fenvilia:stamina", Math.min(limit, current + (int) Math.ceil((limit - (double) current) * this.fraction)));
        }
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.STAMINA_RESTORE.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<StaminaRestoreAbility> {
        @Override public MapCodec<StaminaRestoreAbility> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, StaminaRestoreAbility> builder, HolderLookup.Provider provider) {
            builder.addOptional("fraction", SettingType.simple("Number"), "Fraction of maximum stamina restored.");
            builder.addOptional("respect_stability", SettingType.simple("Boolean"), "Apply the entity stability modifier to restoration.");
            builder.setDescription("On first enabled tick restores fraction (0-1, default 1) of missing available stamina, capped by max stamina and optionally stability (default true). Never reduces existing stamina or alters max stamina/progression. No passive work.");
        }
    }
}
