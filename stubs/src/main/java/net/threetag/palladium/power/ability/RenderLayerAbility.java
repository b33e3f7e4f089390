// Stand-in for Palladium's RenderLayerAbility: shows a pack render layer on the entity while enabled.
package net.threetag.palladium.power.ability;

import java.util.List;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** While enabled, the client draws the pack render layer with the id "render_layer" on the entity. */
public class RenderLayerAbility extends Ability {
    public static final MapCodec<RenderLayerAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("render_layer").forGetter(a -> a.renderLayer),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, RenderLayerAbility::new));

    public final Identifier renderLayer;

    public RenderLayerAbility(Identifier renderLayer, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.renderLayer = renderLayer;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return AbilitySerializers.RENDER_LAYER.get();
    }

    public static class Serializer extends AbilitySerializer<RenderLayerAbility> {
        @Override
        public MapCodec<RenderLayerAbility> codec() {
            return CODEC;
        }
    }
}
