/*
 * Chooses the RGB color for electrokinesis visuals from the context entity. A bolt entity supplies
 * its own visual color. A living entity supplies either its shock color data or its color from
 * ElectricalColors. Any other entity, or none, keeps the base. Two codec flags, both false by
 * default, choose between the living-entity sources and whether the core variant is returned. The
 * serializer documents the value as an Integer.
 */
package net.fenvilia.power.value;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.entity.ElectricalBolt;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.electrokinesis.ElectricalColors;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.logic.value.ValueSerializer;

public final class ElectricalColorValue extends Value {
    public static final MapCodec<ElectricalColorValue> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("core", false).forGetter(value -> value.core),
            Codec.BOOL.optionalFieldOf("shock", false).forGetter(value -> value.shock)
    ).apply(instance, ElectricalColorValue::new));
    private final boolean core;
    private final boolean shock;
    public ElectricalColorValue(boolean core, boolean shock) { this.core = core; this.shock = shock; }

    @Override
    public Object get(DataContext context) {
        // Base cyan, used when no entity-specific color applies
        int rgb = 0x29BBFF;
        Entity entity = context.getEntity();
        // The context's general entity is used, not only living ones, so a bolt can supply its
        // color. Bolts are tested first, so an ElectricalBolt never reaches the living-entity
        // branch, and the shock flag has no effect for it.
        if (entity instanceof ElectricalBolt bolt) rgb = bolt.visualColor();
        else if (entity instanceof LivingEntity living) rgb = shock ? living.getData(ElectricalEnergy.SHOCK_COLOR) : ElectricalColors.color(living);
        // With core set, a color exactly equal to the base maps to a fixed constant, and every
        // other color goes through ElectricalColors.core. This includes a living entity whose
        // color happens to equal the base. Example: with no entity, core=false returns 0x29BBFF
        // and core=true returns 0xECF8FF.
        return this.core ? (rgb == 0x29BBFF ? 0xECF8FF : ElectricalColors.core(rgb)) : rgb;
    }

    @Override
    public ValueSerializer<?> getSerializer() { return FenviliaAbilities.ELECTRICAL_COLOR.get(); }

    public static final class Serializer extends ValueSerializer<ElectricalColorValue> {
        @Override
        public SettingType getReturnType() { return SettingType.simple("Integer"); }

        @Override
        public MapCodec<ElectricalColorValue> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Value, ElectricalColorValue> builder, HolderLookup.Provider lookup) {
            builder.setDescription("Electrokinesis base cyan or Advanced innate RGB, with a brighter core. Shock reads the source-color snapshot.");
            // The false defaults documented here match the codec's optionalFieldOf defaults for
            // both flags.
            builder.addOptional("core", TYPE_BOOLEAN, "Use the brighter core color.", false);
            builder.addOptional("shock", TYPE_BOOLEAN, "Read the Shock source snapshot.", false);
        }
    }
}
