/*
 * Computes a double from a living entity's named attachments. It starts at the configured factor
 * and multiplies in each attachment's numeric value, in list order. The codec reads the
 * attachments list and an optional factor that defaults to 1.0. The nested serializer supplies
 * that codec, a double return type and the documentation for the value registry.
 */
package net.fenvilia.power.value;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.logic.value.ValueSerializer;

public final class AttachmentProductValue extends Value {
    public static final MapCodec<AttachmentProductValue> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.listOf().fieldOf("attachments").forGetter(v -> v.attachments),
            Codec.DOUBLE.optionalFieldOf("factor", 1.0).forGetter(v -> v.factor)
    ).apply(instance, AttachmentProductValue::new));
    private final List<String> attachments;
    private final double factor;
    /**
     * List.copyOf keeps later changes to the caller's list from altering evaluation, and it
     * rejects null elements with an exception.
     */
    public AttachmentProductValue(List<String> attachments, double factor) { this.attachments = List.copyOf(attachments); this.factor = factor; }
    /**
     * Any attachment value that is not a Number, including null, returns 0 at once instead of
     * being skipped, so one bad id zeroes the whole product. An empty list returns the factor
     * itself. A NaN or infinite product also falls back to 0. Example: factor 2.0 with attachments
     * holding 3 and 0.5 gives 2.0*3*0.5 = 3.0.
     */
    @Override public Object get(DataContext context) { if (context.getLivingEntity() == null) return 0D; double result = factor; for (String id : attachments) { Object raw=PlayerAttachments.get(context.getLivingEntity(),id); if(raw instanceof Number n) result*=n.doubleValue(); else return 0D; } return Double.isFinite(result)?result:0D; }
    @Override public ValueSerializer<?> getSerializer(){ return FenviliaAbilities.ATTACHMENT_PRODUCT.get(); }
    public static final class Serializer extends ValueSerializer<AttachmentProductValue> {
        @Override public SettingType getReturnType(){return TYPE_DOUBLE;}
        @Override public MapCodec<AttachmentProductValue> codec(){return CODEC;}
        @Override public void addDocumentation(CodecDocumentationBuilder<Value,AttachmentProductValue> builder, HolderLookup.Provider lookup){ builder.add("attachments",SettingType.simple("List"),"Data attachments multiplied together."); builder.addOptional("factor",SettingType.simple("Number"),"Constant multiplier applied to the attachment product."); builder.setDescription("Multiply numeric entity attachments by factor. Supports integer, float and double attachments for native dynamic modifiers without clamping to genetic stat ranges."); }
    }
}
