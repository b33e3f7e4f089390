// Stand-in for Palladium's DummyAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** An ability that does nothing itself; powers use it as a flag, a key or an unlock step. */
public class DummyAbility extends Ability {

    public static final MapCodec<DummyAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, DummyAbility::new));

    private static final Serializer SERIALIZER = AbilitySerializers.register("dummy", new Serializer());

    public DummyAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return SERIALIZER;
    }

    /** Reads "palladium:dummy". */
    public static class Serializer extends AbilitySerializer<DummyAbility> {
        @Override
        public MapCodec<DummyAbility> codec() {
            return CODEC;
        }
    }
}
