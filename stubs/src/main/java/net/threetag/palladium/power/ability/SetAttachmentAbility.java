// Stand-in for Palladium's ability that writes an entity's data attachments (the attachments addon packs define).
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * "palladium:set_attachment": each time it turns on, on the server, puts each "set" value into its
 * attachment (read as the attachment's own type: integer, boolean or string) and adds each "add"
 * amount to its integer attachment, the value and the sum kept within "min" and "max".
 */
public class SetAttachmentAbility extends Ability {

    public static final MapCodec<SetAttachmentAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, Codec.STRING).optionalFieldOf("set", Map.of()).forGetter(a -> a.set),
            Codec.unboundedMap(Identifier.CODEC, Codec.INT).optionalFieldOf("add", Map.of()).forGetter(a -> a.add),
            Codec.INT.optionalFieldOf("min", Integer.MIN_VALUE).forGetter(a -> a.min),
            Codec.INT.optionalFieldOf("max", Integer.MAX_VALUE).forGetter(a -> a.max),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, SetAttachmentAbility::new));

    private static final Serializer SERIALIZER = AbilitySerializers.register("set_attachment", new Serializer());

    private final Map<Identifier, String> set;
    private final Map<Identifier, Integer> add;
    private final int min, max;

    public SetAttachmentAbility(Map<Identifier, String> set, Map<Identifier, Integer> add, int min, int max,
                                AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.set = Map.copyOf(set);
        this.add = Map.copyOf(add);
        this.min = min;
        this.max = max;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        this.set.forEach((id, text) -> {
            AttachmentType<Object> type = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.getValue(id);
            Object current = entity.getData(type);
            entity.setData(type, current instanceof Integer ? (Object) Integer.parseInt(text)
                    : current instanceof Boolean ? (Object) Boolean.parseBoolean(text) : text);
        });
        this.add.forEach((id, amount) -> {
            AttachmentType<Integer> type = (AttachmentType<Integer>) NeoForgeRegistries.ATTACHMENT_TYPES.getValue(id);
            entity.setData(type, (int) Math.clamp((long) Math.clamp(entity.getData(type), this.min, this.max) + amount, this.min, this.max));
        });
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return SERIALIZER;
    }

    /** Reads "palladium:set_attachment". */
    public static class Serializer extends AbilitySerializer<SetAttachmentAbility> {
        @Override
        public MapCodec<SetAttachmentAbility> codec() {
            return CODEC;
        }
    }
}
