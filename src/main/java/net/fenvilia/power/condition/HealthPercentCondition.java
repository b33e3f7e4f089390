/*
 * Defines a Palladium condition that passes when a player's health, floored to a whole percentage
 * of max health, falls inside an inclusive min/max window. The codec reads the bounds and test
 * computes the percentage from the living entity in the data context. The nested serializer
 * supplies that codec and its documentation, and getSerializer links the record back to the
 * registered serializer instance.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Preserves the legacy player-only floor(health/maxHealth*100) behavior. */
public record HealthPercentCondition(int min, int max) implements Condition {
    /**
     * Both bounds are limited by intRange to 0..100 and default to 0 and 100, so an empty object
     * matches any player with positive max health. A min above max still decodes but then never
     * matches.
     */
    public static final MapCodec<HealthPercentCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(0, 100).optionalFieldOf("min", 0).forGetter(HealthPercentCondition::min),
            Codec.intRange(0, 100).optionalFieldOf("max", 100).forGetter(HealthPercentCondition::max)
    ).apply(instance, HealthPercentCondition::new));

    @Override
    public boolean test(DataContext context) {
        LivingEntity entity = context.getLivingEntity();
        // Non-players and a non-positive max health fail before the division, so the percentage is
        // never computed from a zero divisor. A null entity also fails here, since instanceof is
        // false for null.
        if (!(entity instanceof Player) || entity.getMaxHealth() <= 0.0F) return false;
        // Example: 7 of 20 health gives 35.0, floored to 35. 19.9 of 20 gives 99.5, floored to 99,
        // so a player with less than full health never reaches 100.
        int percent = (int) Math.floor(entity.getHealth() / entity.getMaxHealth() * 100.0F);
        return percent >= min && percent <= max;
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.HEALTH_PERCENT.get(); }

    public static final class Serializer extends ConditionSerializer<HealthPercentCondition> {
        @Override
        public MapCodec<HealthPercentCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, HealthPercentCondition> builder, HolderLookup.Provider registries) {
            builder.addOptional("min", SettingType.simple("Integer"), "Inclusive lower bound.");
            builder.addOptional("max", SettingType.simple("Integer"), "Inclusive upper bound.");
            builder.setDescription("Checks floored player health percentage, matching the legacy health_level condition.");
        }
    }
}
