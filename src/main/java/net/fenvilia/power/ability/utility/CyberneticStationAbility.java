/*
 * Runs one fixed Cybernetic Station operation when the ability activates, handing a server-side
 * player to CyberneticStation.deploy, open or exit. The codec reads the operation as a plain
 * string, and the constructor rejects anything other than those three names.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.cybernetics.CyberneticStation;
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

public final class CyberneticStationAbility extends Ability {
    public static final MapCodec<CyberneticStationAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("operation").forGetter(a -> a.operation), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, CyberneticStationAbility::new));
    private final String operation;

    /**
     * The codec accepts any string, so this check is where an unknown operation fails, raising
     * IllegalArgumentException with the bad value when the ability is built.
     */
    public CyberneticStationAbility(String operation, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) { super(p, s, e); this.operation = operation; if (!List.of("deploy","open","exit").contains(operation)) throw new IllegalArgumentException("Unknown station action " + operation); }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.CYBERNETIC_STATION.get(); }
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Client-side calls and non-player entities are ignored.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        // No default branch is needed because the constructor guarantees one of the three values.
        switch (operation) {
            case "deploy" -> CyberneticStation.deploy(player);
            case "open" -> CyberneticStation.open(player);
            case "exit" -> CyberneticStation.exit(player);
        }
    }

    /**
     * Provides the codec and documentation text for this ability type.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<CyberneticStationAbility> {
        public MapCodec<CyberneticStationAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, CyberneticStationAbility> b, HolderLookup.Provider p) { b.add("operation", SettingType.simple("String"), "Operation to perform; see the ability description for supported operations."); b.setDescription("Deploy, open the body inventory, or exit a registry-driven Cybernetic Station. Input and visuals remain in Palladium JSON."); }
    }
}
