/*
 * Turns sprint jumps into Palladium leaps. When a sprinting living entity jumps on the server,
 * each enabled instance of this ability takes its configured velocity, subtracts the
 * genetic-defect agility penalty, and runs a leap action with the result. The ability object
 * itself holds only the velocity setting, which is decoded by CODEC. No leap happens until
 * registerEvents has attached the jump listener, and the nested Serializer gives CODEC and its
 * documentation to the ability registry.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.genetics.GeneticDefectAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.LeapAction;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class SprintLeapAbility extends Ability {
    /**
     * Velocity is optional and defaults to a constant holder of 1; the other fields come from the
     * base Ability codecs, in the same order as the constructor parameters.
     */
    public static final MapCodec<SprintLeapAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FloatValueHolder.CODEC.optionalFieldOf("velocity", new FloatValueHolder(1f)).forGetter(a -> a.velocity),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, SprintLeapAbility::new));

    private final FloatValueHolder velocity;

    public SprintLeapAbility(FloatValueHolder velocity, AbilityProperties properties, AbilityStateManager stateManager,
            List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.velocity = velocity;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SPRINT_LEAP.get();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(LivingEvent.LivingJumpEvent.class, event -> {
            LivingEntity entity = event.getEntity();
            // Client jumps are skipped so the leap runs once, on the server, and jumps made
            // without sprinting are ignored.
            if (entity.level().isClientSide() || !entity.isSprinting()) {
                return;
            }
            // Each enabled instance leaps on its own, so two enabled instances give two leaps in
            // the same jump.
            for (AbilityInstance<SprintLeapAbility> instance : AbilityLookup.enabledInstances(entity, FenviliaAbilities.SPRINT_LEAP.get())) {
                // With velocity 1.5 and penalty 0.5 the strength is 1.0; with penalty 2 it is -0.5
                // and clamps to 0; with velocity 15 it is capped at 10.
                float strength = Math.clamp(
                        instance.getAbility().velocity.get(DataContext.forAbility(entity, instance))
                                - GeneticDefectAbility.agilityPenalty(entity),
                        0f,
                        10f
                );
                // A strength of zero means the penalty cancels the velocity, so that instance
                // makes no leap.
                if (strength <= 0f) {
                    continue;
                }
                // The strength has already been resolved against the ability context, so a
                // constant holder and an entity-only context are enough here.
                new LeapAction(new FloatValueHolder(strength))
                        .run(DataContext.forEntity(entity));
            }
        });
    }

    public static final class Serializer extends FenviliaAbilitySerializer<SprintLeapAbility> {
        @Override
        public MapCodec<SprintLeapAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, SprintLeapAbility> builder,
                HolderLookup.Provider lookup) {
            builder.addOptional("velocity", SettingType.simple("JSON object"), "Launch velocity.");
            builder.setDescription("Runs a fixed-velocity Palladium leap on actual sprint jumps only.");
        }
    }
}
