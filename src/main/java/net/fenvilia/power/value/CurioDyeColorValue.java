/*
 * Reports the dye color of the first occupied item in a named Curios slot group of the entity, as
 * an RGB integer. The codec takes the slot identifier and an optional fallback color. get walks
 * the Curios inventory, the slot's stacks handler and then the item stacks through Optional
 * chaining, and each missing link ends at the fallback. The serializer documents the result as an
 * Integer.
 */
package net.fenvilia.power.value;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.logic.value.ValueSerializer;

import top.theillusivec4.curios.api.CuriosApi;

public final class CurioDyeColorValue extends Value {
    public static final MapCodec<CurioDyeColorValue> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("slot").forGetter(v -> v.slot), Codec.intRange(0, 0xFFFFFF).optionalFieldOf("default",0xA6EAFF).forGetter(v -> v.fallback)
    ).apply(instance, CurioDyeColorValue::new));
    private final String slot; private final int fallback;
    public CurioDyeColorValue(String slot,int fallback){this.slot=slot;this.fallback=fallback;}
    @Override
    public Object get(DataContext context){
        var entity = context.getLivingEntity();
        // With no living entity there is no Curios inventory to query.
        if (entity == null) return this.fallback;

        return CuriosApi.getCuriosInventory(entity)
                .flatMap(curios -> curios.getStacksHandler(this.slot))
                .map(stacks -> {
                    for (int i = 0; i < stacks.getStacks().getSlots(); i++) {
                        ItemStack stack = stacks.getStacks().getStackInSlot(i);

                        // Empty stacks are skipped so the first occupied slot decides. If slot 0
                        // is empty and slot 1 holds an item, slot 1 is read.
                        if (stack.isEmpty()) {
                            continue;
                        }

                        DyedItemColor dyedColor = stack.get(DataComponents.DYED_COLOR);
                        // Returning here ends the search. If the first occupied item lacks a
                        // dyed_color component, the fallback is returned even when a later slot
                        // holds a dyed item.
                        return dyedColor == null ? this.fallback : dyedColor.rgb();
                    }

                    // Reached when every slot is empty or the handler has zero slots.
                    return this.fallback;
                })
                .orElse(this.fallback);
    }
    @Override public ValueSerializer<?> getSerializer(){return FenviliaAbilities.CURIO_DYE_COLOR.get();}
    public static final class Serializer extends ValueSerializer<CurioDyeColorValue> {
        @Override public SettingType getReturnType(){return SettingType.simple("Integer");}
        @Override public MapCodec<CurioDyeColorValue> codec(){return CODEC;}
        @Override public void addDocumentation(CodecDocumentationBuilder<Value,CurioDyeColorValue> b, HolderLookup.Provider lookup){
            b.setDescription("Read the native dyed_color component from the first occupied Curios slot. Does not alter equipment or keep a duplicate color attachment.");b.add("slot",TYPE_STRING,"Curios slot identifier.");b.addOptional("default",SettingType.simple("Integer"),"Fallback RGB color.");
        }
    }
}
