/*
 * Lets data-driven ability configs apply the shocked effect to the context's living entity. CODEC
 * reads an optional tick duration and visual style, execute passes them with the context entity as
 * source to ShockService.apply, and the nested Serializer exposes the same codec and documents
 * both fields.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public final class ShockAction extends Action {
    /**
     * A duration outside 1 to 12000 fails decoding, and a missing one becomes 100 ticks. A missing
     * shock_visual becomes ShockStyle.DEFAULT with a cyan aura, but an explicit object without
     * "aura" decodes to an empty aura.
     */
    public static final MapCodec<ShockAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(1, 12000).optionalFieldOf("duration", 100).forGetter(action -> action.duration),
            ShockStyle.CODEC.optionalFieldOf("shock_visual", ShockStyle.DEFAULT).forGetter(action -> action.visual)
    ).apply(instance, ShockAction::new));

    private final int duration;
    private final ShockStyle visual;

    public ShockAction(int duration, ShockStyle visual) {
        this.duration = duration;
        this.visual = visual;
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        return FenviliaAbilities.SHOCK.get();
    }

    @Override
    public boolean execute(DataContext context) {
        // Short-circuits to false without touching ShockService when the context has no living
        // entity. Otherwise it returns apply's result, which is false on the client side or when
        // the entity rejects the effect.
        return context.getLivingEntity() != null && ShockService.apply(context.getLivingEntity(), context.getEntity(), this.duration, this.visual);
    }

    /**
     * Gives the registry the same CODEC and the player-facing documentation for the two optional
     * settings.
     */
    public static final class Serializer extends ActionSerializer<ShockAction> {
        @Override
        public MapCodec<ShockAction> codec() {
            return ShockAction.CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Action, ShockAction> builder, HolderLookup.Provider provider) {
            builder.addOptional("duration", SettingType.simple("Integer"), "Effect duration in ticks.");
            builder.addOptional("shock_visual", SettingType.simple("JSON object"), "Lightning aura and burst visual configuration.");
            builder.setName("Shock (fenvilia:shock)");
            builder.setDescription("Apply timed Shock to the current living target. shock_visual selects native lightning aura/burst beam resources; an explicit object without aura hides the aura. duration is in ticks. Reuses the same effect as Shock Arrows.");
        }
    }
}
