// Stand-in for Palladium's HealingAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Heals the entity by {@code amount} every {@code interval} ticks while enabled. */
public class HealingAbility extends Ability {

    public static final MapCodec<HealingAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("interval", 20).forGetter(a -> a.interval),
            Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("amount", 1.0F).forGetter(a -> a.amount),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, HealingAbility::new));

    private static final Serializer SERIALIZER = AbilitySerializers.register("healing", new Serializer());

    public final int interval;
    public final float amount;

    public HealingAbility(int interval, float amount, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.interval = interval;
        this.amount = amount;
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (enabled && !entity.level().isClientSide() && entity.tickCount % this.interval == 0) entity.heal(this.amount);
        return enabled;
    }

    @Override
    public AbilitySerializer<? extends HealingAbility> getSerializer() {
        return SERIALIZER;
    }

    /** Reads "palladium:healing". */
    public static class Serializer extends AbilitySerializer<HealingAbility> {
        @Override
        public MapCodec<HealingAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, HealingAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Heals the entity at a fixed interval while enabled.");
            builder.addOptional("interval", TYPE_INT, "Ticks between heals.", 20);
            builder.addOptional("amount", TYPE_FLOAT, "Health restored per heal.", 1.0F);
        }
    }
}
