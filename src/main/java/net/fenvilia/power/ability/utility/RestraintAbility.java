/*
 * Performs one restraint operation, chosen by the operation string, by calling RestraintService
 * with the configured device name and range. The constructor rejects unknown operations, so the
 * switch in firstTick only ever sees one of the seven accepted names. All work happens in
 * firstTick on the server, and this class does not override tick.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.item.DestabilizerImplant;
import net.fenvilia.item.restraint.RestraintService;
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

/** Runs one configured restraint operation when the ability activates. */
public final class RestraintAbility extends Ability {
    /**
     * operation is required. device defaults to "cuffs", and range defaults to 2.0 blocks within
     * 0.1–64. The codec accepts any string for operation, and the constructor does the checking.
     */
    public static final MapCodec<RestraintAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.STRING.fieldOf("operation").forGetter(ability -> ability.operation),
        Codec.STRING.optionalFieldOf("device", "cuffs").forGetter(ability -> ability.device),
        Codec.doubleRange(0.1, 64.0).optionalFieldOf("range", 2.0).forGetter(ability -> ability.range),
        propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, RestraintAbility::new));

    private final String operation;
    private final String device;
    private final double range;

    public RestraintAbility(String operation, String device, double range, AbilityProperties properties,
                            AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.operation = operation;
        this.device = device;
        this.range = range;
        // The fields are assigned before this check, but the throw stops construction, so no
        // ability exists with an unsupported operation. The seven names here must match the cases
        // in firstTick.
        if (!List.of("apply", "key", "check", "unlock", "remove", "suppress", "suppress_implant").contains(operation))
            throw new IllegalArgumentException("Unknown restraint operation " + operation);
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.RESTRAINT.get(); }

    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        switch (operation) {
            // apply and key need a Player and are the only operations that use range. For any
            // other caster they do nothing, with no error.
            case "apply" -> { if (entity instanceof Player player) RestraintService.apply(player, device, range); }
            case "key" -> { if (entity instanceof Player player) RestraintService.key(player, range); }
            // check, unlock and remove pass the caster itself together with the configured device
            // name.
            case "check" -> RestraintService.check(entity, device);
            case "unlock" -> RestraintService.unlock(entity, device);
            case "remove" -> RestraintService.remove(entity, device);
            // suppress takes only the entity, while suppress_implant also passes the level that
            // DestabilizerImplant.level returns for that entity.
            case "suppress" -> RestraintService.suppress(entity);
            case "suppress_implant" -> RestraintService.suppress(entity, DestabilizerImplant.level(entity));
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<RestraintAbility> {
        public MapCodec<RestraintAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, RestraintAbility> documentation, HolderLookup.Provider lookupProvider) {
            documentation.add("operation", SettingType.simple("String"),
                "Operation to perform; see the ability description for supported operations.");
            // These optional entries list no default values, although the codec defaults are
            // "cuffs" and 2.0.
            documentation.addOptional("device", SettingType.simple("String"), "Restraint device used by this ability.");
            documentation.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            documentation.setDescription("Registry-driven restraint application, electronic key checks, EMP unlocking, removal and suppression. Timers and activation are defined in JSON.");
        }
    }
}
