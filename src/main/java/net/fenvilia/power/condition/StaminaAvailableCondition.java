/*
 * Implements a stamina gate that reads the player's fenvilia:stamina attachment and checks it
 * against a min/max window. An unbounded max turns the check into a pure availability test.
 * Players go through the attachment read and the range test. Other living entities skip the
 * stamina read and pass only if max is positive, and a missing living entity fails.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/**
 * Ability availability allows a nonnegative resource balance below its activation cost.
 * Bounded conditions still retain exact stamina/status ranges. Player-only live
 * resources do not make non-player entities unavailable except when testing exhaustion.
 */
public record StaminaAvailableCondition(int min, int max) implements Condition {
    /**
     * Neither bound is range-limited, so negative values and a min above max both decode. max
     * defaults to Integer.MAX_VALUE, which test treats as unbounded.
     */
    public static final MapCodec<StaminaAvailableCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("min", 0).forGetter(StaminaAvailableCondition::min),
            Codec.INT.optionalFieldOf("max", Integer.MAX_VALUE).forGetter(StaminaAvailableCondition::max)
    ).apply(instance, StaminaAvailableCondition::new));

    @Override
    public boolean test(DataContext context) {
        LivingEntity entity = context.getLivingEntity();
        if (entity == null) return false;
        // Non-players have no stamina data, so max alone decides. The default max passes, while a
        // range such as max 0, aimed at exhaustion, fails.
        if (!(entity instanceof Player)) return max > 0;
        int value = (Integer) PlayerAttachments.get(entity, "fenvilia:stamina");
        // When min is nonnegative and max is at least 999999999, the lower bound drops to 0, so
        // min 30 with the default max passes at stamina 10. With an explicit max of 50, required
        // stays 30, and stamina 10 fails. A negative min is kept as it is in either case.
        int required = min >= 0 && max >= 999999999 ? 0 : min;
        return value >= required && value <= max;
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.STAMINA_AVAILABLE.get(); }

    public static final class Serializer extends ConditionSerializer<StaminaAvailableCondition> {
        @Override
        public MapCodec<StaminaAvailableCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, StaminaAvailableCondition> builder, HolderLookup.Provider registries) {
            builder.setDescription("Ability availability accepts a nonnegative pre-payment balance, even below its cost. Bounded stamina/status ranges are preserved. Non-player living entities pass availability checks without stamina data, but fail exhausted-only ranges with max <= 0.");
            builder.add("min", TYPE_INT, "Minimum stamina for bounded ranges; nonnegative availability minima become zero.");
            builder.add("max", TYPE_INT, "Maximum player stamina, inclusive.");
        }
    }
}
