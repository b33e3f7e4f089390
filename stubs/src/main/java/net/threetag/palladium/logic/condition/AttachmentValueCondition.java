// Stand-in for Palladium's condition on an entity's data attachment (the attachments addon packs define).
package net.threetag.palladium.logic.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.registry.PalladiumRegistries;

/** Holds when the context's entity holds one of "values" in the attachment ("palladium:attachment_value"). */
public record AttachmentValueCondition(Identifier attachment, List<String> values) implements Condition {
    @Override
    public boolean test(DataContext context) {
        var type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(this.attachment);
        return context.getEntity() != null && type != null && this.values.contains(String.valueOf(context.getEntity().getData(type)));
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Reads "palladium:attachment_value" with its "attachment" and "values". */
    public static final class Serializer extends ConditionSerializer<AttachmentValueCondition> {
        static final Serializer INSTANCE = new Serializer();

        static {
            PalladiumRegistries.CONDITION_SERIALIZER.register(Identifier.fromNamespaceAndPath("palladium", "attachment_value"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public MapCodec<AttachmentValueCondition> codec() {
            return RecordCodecBuilder.mapCodec(i -> i.group(
                    Identifier.CODEC.fieldOf("attachment").forGetter(AttachmentValueCondition::attachment),
                    Codec.STRING.listOf().fieldOf("values").forGetter(AttachmentValueCondition::values)
            ).apply(i, AttachmentValueCondition::new));
        }
    }
}
