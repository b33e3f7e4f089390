// Stand-in for Palladium's ShowBothArmsAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import java.util.List;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Shows both arms in first person while enabled. */
public class ShowBothArmsAbility extends Ability {
    public static final MapCodec<ShowBothArmsAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, ShowBothArmsAbility::new));

    public ShowBothArmsAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return AbilitySerializers.SHOW_BOTH_ARMS.get();
    }

    public static class Serializer extends AbilitySerializer<ShowBothArmsAbility> {
        @Override
        public MapCodec<ShowBothArmsAbility> codec() {
            return CODEC;
        }
    }
}
