/*
 * Turns a living entity's sprint-jumps into a server-side leap whose velocity is computed from
 * data attachments. A static jump listener finds the entity's enabled instances of this ability,
 * and normally each one runs its own leap. While Mark 5 is active, the listener instead makes a
 * single leap with the largest of the Mark 5 agility velocity and the instances' velocities.
 * velocity combines a stat attachment, an optional limiter attachment and a development
 * attachment, then subtracts a genetic-defect penalty. The codec reads the settings, and the
 * nested serializer exposes them with documentation.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.AttributeFormula;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.genetics.GeneticDefectAbility;
import net.fenvilia.power.exosuit.Mark5Ground;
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

public final class AgilityLeapAbility extends Ability {

    /**
     * division and input_scale must be at least 1.0E-6 and default to 10 and 1; when limiter is
     * omitted nothing is subtracted from the stat.
     */
    public static final MapCodec<AgilityLeapAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("attachment").forGetter(a -> a.attachment),
            Identifier.CODEC.fieldOf("development").forGetter(a -> a.development),
            Codec.doubleRange(1.0E-6, Double.MAX_VALUE).optionalFieldOf("division", 10.0D).forGetter(a -> a.division),
            Codec.doubleRange(1.0E-6, Double.MAX_VALUE).optionalFieldOf("input_scale", 1.0D).forGetter(a -> a.inputScale),
            Identifier.CODEC.optionalFieldOf("limiter").forGetter(a -> a.limiter),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(i, AgilityLeapAbility::new));

    private final Identifier attachment;
    private final Identifier development;
    private final double division;
    private final double inputScale;
    private final Optional<Identifier> limiter;

    public AgilityLeapAbility(Identifier attachment, Identifier development, double division, double inputScale, Optional<Identifier> limiter,
                              AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.attachment = attachment;
        this.development = development;
        this.division = division;
        this.inputScale = inputScale;
        this.limiter = limiter;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.AGILITY_LEAP.get();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((LivingEvent.LivingJumpEvent event) -> {
            LivingEntity entity = event.getEntity();
            if (entity.level().isClientSide() || !entity.isSprinting()) return;
            // While Mark 5 is active, a single leap uses the strongest of its agility velocity
            // and the velocities of all enabled Agility Leap instances.
            if (Mark5Ground.active(entity)) {
                float velocity = Mark5Ground.agilityVelocity(entity);
                for (AbilityInstance<AgilityLeapAbility> instance : AbilityLookup.enabledInstances(entity, FenviliaAbilities.AGILITY_LEAP.get())) {
                    velocity = Math.max(velocity, instance.getAbility().velocity(entity));
                }
                // If every velocity is zero, no leap runs at all.
                if (velocity > 0.0F) new LeapAction(new FloatValueHolder(velocity)).run(DataContext.forEntity(entity));
                return;
            }
            // Without Mark 5, each enabled instance leaps on its own, so two instances can run the
            // leap action twice in one jump.
            for (AbilityInstance<AgilityLeapAbility> instance : AbilityLookup.enabledInstances(entity, FenviliaAbilities.AGILITY_LEAP.get())) {
                instance.getAbility().leap(entity);
            }
        });
    }

    /**
     * Repeats the side and sprint checks so a call from outside the jump listener still never
     * leaps on the client or without sprinting.
     */
    public void leap(LivingEntity entity) {
        if (entity.level().isClientSide() || !entity.isSprinting()) return;
        float velocity = velocity(entity);
        if (velocity > 0.0F) new LeapAction(new FloatValueHolder(velocity)).run(DataContext.forEntity(entity));
    }

    /**
     * Example: if AttributeFormula returns 50, the stat is 40, input_scale is 1.5 and the limiter
     * is 20, the input is max(0, 60 - 20) = 40. The velocity is then 50 * 40 / 100 = 20 before the
     * genetic penalty.
     */
    public float velocity(LivingEntity entity) {
        int value = PlayerAttachments.get(entity, this.attachment.toString());
        int reduction = this.limiter.map(id -> (int) PlayerAttachments.get(entity, id.toString())).orElse(0);
        float progress = PlayerAttachments.get(entity, this.development.toString());
        // A limiter larger than the scaled stat clamps the input to 0 rather than giving a
        // negative velocity.
        float velocity = (float) (AttributeFormula.calculate(100, progress, this.division)
                * Math.max(0.0D, value * this.inputScale - reduction) / 100.0D);
        // The penalty is subtracted after scaling and the result floored at 0, so a large penalty
        // removes the leap instead of reversing it.
        velocity = Math.max(0.0F, velocity - GeneticDefectAbility.agilityPenalty(entity));
        return Math.max(0.0F, velocity);
    }

    /**
     * Returns the shared codec for parsing; the documentation entries only describe the settings
     * and do not affect how they are read.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<AgilityLeapAbility> {
        @Override
        public MapCodec<AgilityLeapAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, AgilityLeapAbility> b, HolderLookup.Provider p) {
            b.add("attachment", SettingType.simple("String"), "Data attachment read or modified by this component.");
            b.add("development", SettingType.simple("Identifier"), "Development attachment used to scale the result.");
            b.addOptional("division", SettingType.simple("Number"), "Divisor applied to the calculated amount.");
            b.setDescription("Runs Palladium's leap action on actual sprint-jumps, scaled by attachment and development. No idle polling or airborne jump activation.");
            b.addOptional("input_scale", SettingType.simple("number"), "Scale the raw attachment. Larger age values are supported without truncation or a 100-point cap.", 1);
            b.addOptional("limiter", TYPE_IDENTIFIER, "Optional integer attachment reducing the scaled raw stat, without changing genetics.", "none");
        }
    }
}
