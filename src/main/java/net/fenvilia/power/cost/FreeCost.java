/*
 * Acts as a cost that is always affordable and takes nothing when consumed. It shows as a zero
 * experience-level price, and its serializer has no fields, so every decoded value is the shared
 * INSTANCE.
 */
package net.fenvilia.power.cost;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.icon.ExperienceIcon;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.cost.Cost;
import net.threetag.palladium.logic.cost.CostDisplay;
import net.threetag.palladium.logic.cost.CostSerializer;

public final class FreeCost extends Cost {

    /**
     * The single shared instance, returned by the serializer's codec.
     */
    public static final FreeCost INSTANCE = new FreeCost();

    @Override
    public boolean hasEnoughCurrency(LivingEntity entity) {
        return true;
    }

    @Override
    public void consumeCurrency(LivingEntity entity) {
    }

    @Override
    public CostDisplay createDisplay(DataContext data) {
        // Shows an experience icon with amount 0 and the experience-level purchase text filled
        // with 0, so the price reads as zero levels.
        return new CostDisplay(new ExperienceIcon(1, true), 0, Component.translatable("gui.palladium.powers.buy_ability.experience_level", 0));
    }

    @Override
    public CostSerializer<?> getSerializer() {
        return FenviliaAbilities.FREE_COST.get();
    }

    public static final class Serializer extends CostSerializer<FreeCost> {

        @Override
        public MapCodec<FreeCost> codec() {
            // A unit codec reads and writes no fields, so data for this cost needs only its type.
            return MapCodec.unit(INSTANCE);
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Cost, FreeCost> builder, HolderLookup.Provider registries) {
            builder.setDescription("Free skilltree action, replacing legacy zero-level purchases.");
        }
    }
}
