/*
 * Supplies a parameterless condition for mobs. It passes when MobCombatControllerAbility.allowed
 * accepts the mob and the mob's current target is a different, living entity in the same level. It
 * only reads the target the mob already has. The unit codec takes no fields, and every decoded
 * instance is equal.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Mob;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.ai.MobCombatControllerAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Tests an eligible mob's current live target in the same level, without searching for one. */
public record MobInCombatCondition() implements Condition {
    public static final MapCodec<MobInCombatCondition> CODEC = MapCodec.unit(new MobInCombatCondition());

    @Override
    public boolean test(DataContext context) {
        // The checks run left to right and stop at the first failure. A non-mob or null entity
        // fails at the pattern match, and a null target fails before isAlive or level are called.
        // The self check keeps a mob targeting itself from counting as combat. The level
        // comparison uses reference equality, so a target in another level does not count.
        return context.getLivingEntity() instanceof Mob mob
                && MobCombatControllerAbility.allowed(mob)
                && mob.getTarget() != null && mob.getTarget() != mob
                && mob.getTarget().isAlive() && mob.getTarget().level() == mob.level();
    }

    @Override
    public ConditionSerializer<?> getSerializer() {
        return FenviliaAbilities.MOB_IN_COMBAT.get();
    }

    public static final class Serializer extends ConditionSerializer<MobInCombatCondition> {
        @Override
        public MapCodec<MobInCombatCondition> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, MobInCombatCondition> builder,
                                     HolderLookup.Provider registries) {
            builder.setDescription("Age-eligible living mob with a live combat target, excluding Sit/Stay orders. Humans qualify from age 13; other mobs must not be babies. No target search. Use on a server-evaluated dummy ability and reference its synced enabled state from client visuals.");
        }
    }
}
