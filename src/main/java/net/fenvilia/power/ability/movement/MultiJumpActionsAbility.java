/*
 * Adds configurable actions to the platform's multi-jump ability, running them each time an extra
 * jump is used up. The codec reads the jump count, jump velocity and action list. The constructor
 * passes the first two to the parent, with zero and an empty optional for its other arguments, and
 * keeps its own copies for encoding. Each tick compares the remaining-jumps component before and
 * after the parent's tick. A drop on the server while enabled runs the actions for the jumping
 * entity.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.MultiJumpAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MultiJumpActionsAbility extends MultiJumpAbility {
    /**
     * The max_jumps value must lie in 0 to 100 or decoding fails. If omitted, the velocity falls
     * back to 0.42 and on_jump to an empty list, so the ability still works with no actions.
     */
    public static final MapCodec<MultiJumpActionsAbility> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.intRange(0, 100).fieldOf("max_jumps").forGetter(ability -> ability.jumps),
                    Codec.FLOAT.optionalFieldOf("jump_velocity", 0.42F).forGetter(ability -> ability.velocity),
                    Action.LIST_CODEC.optionalFieldOf("on_jump", List.of()).forGetter(ability -> ability.actions),
                    propertiesCodec(), stateCodec(), energyBarUsagesCodec()
            ).apply(instance, MultiJumpActionsAbility::new)
    );

    /**
     * These copies feed the codec's getters, so encoding writes back exactly the values that were
     * decoded.
     */
    private final int jumps;
    private final float velocity;
    private final List<Action> actions;

    public MultiJumpActionsAbility(int jumps, float velocity, List<Action> actions, AbilityProperties properties,
                                   AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(jumps, velocity, 0.0F, Optional.empty(), properties, stateManager, energyBarUsages);
        this.jumps = jumps;
        this.velocity = velocity;
        // This holds an immutable copy, so later changes to the caller's list cannot alter the
        // configured actions.
        this.actions = List.copyOf(actions);
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        DataComponentType<Integer> remaining = PalladiumDataComponents.Abilities.MULTI_JUMPS_REMAINING.get();
        // A missing component counts as a full allowance, so with max_jumps 2 and no stored value,
        // before is 2.
        int before = instance.getOrDefault(remaining, this.jumps);
        boolean result = super.tick(entity, instance, enabled);
        // A drop in remaining jumps means the parent tick just performed an extra jump
        if (!entity.level().isClientSide() && enabled && instance.getOrDefault(remaining, this.jumps) < before) {
            // With before 2 and after 1 the actions run once. A landing reset raises the count
            // instead, so it never triggers them.
            Action.runList(this.actions, DataContext.forEntity(entity));
        }
        return result;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.MULTI_JUMP_ACTIONS.get();
    }

    /**
     * This serializer supplies the codec and the documentation for the ability registered under
     * MULTI_JUMP_ACTIONS.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<MultiJumpActionsAbility> {
        @Override
        public MapCodec<MultiJumpActionsAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, MultiJumpActionsAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Palladium native multi-jump with actions after a successful extra jump. Landing resets the jump allowance; holding jump never repeats it.");
            builder.add("max_jumps", TYPE_INT, "Extra jumps available between landings.");
            builder.addOptional("jump_velocity", TYPE_FLOAT, "Vertical velocity of each extra jump.", 0.42F);
            builder.add("on_jump", TYPE_STRING, "Actions run as the jumper only when an extra jump is consumed.");
        }
    }
}
