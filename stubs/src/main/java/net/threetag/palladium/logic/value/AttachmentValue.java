// Stand-in for Palladium's value of an entity's data attachment (the attachments addon packs define), which power data reads.
package net.threetag.palladium.logic.value;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.registry.PalladiumRegistries;

/** "palladium:attachment": what the context's entity holds in one data attachment; empty without an entity or that attachment. */
public class AttachmentValue extends Value {
    private final Identifier attachment;

    public AttachmentValue(Identifier attachment) {
        this.attachment = attachment;
    }

    @Override
    public Object get(DataContext context) {
        var type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(this.attachment);
        return context == null || context.getEntity() == null || type == null ? "" : context.getEntity().getData(type);
    }

    @Override
    public ValueSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Reads "palladium:attachment" with its "attachment" id. */
    public static final class Serializer extends ValueSerializer<AttachmentValue> {
        static final Serializer INSTANCE = new Serializer();
        private static final MapCodec<AttachmentValue> CODEC =
                Identifier.CODEC.fieldOf("attachment").xmap(AttachmentValue::new, value -> value.attachment);

        static {
            PalladiumRegistries.VALUE_SERIALIZER.register(Identifier.fromNamespaceAndPath("palladium", "attachment"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public SettingType getReturnType() {
            return TYPE_ANY;
        }

        @Override
        public MapCodec<AttachmentValue> codec() {
            return CODEC;
        }
    }
}
