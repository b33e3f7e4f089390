/*
 * Raises an attribute's final value by at most bonus, and never past ceiling, using one additive
 * modifier per ability instance. Each server tick it measures the final value without its own
 * modifier and sizes the modifier for the remaining headroom. It divides that headroom by the
 * combined multipliers the attribute applies to additive amounts. Disabled ticks shrink the amount
 * to zero, which removes the modifier, and lastTick removes it as well.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.fenvilia.power.AttributeValues;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Raises a declared final attribute value without ever lowering a stronger existing value. */
public final class BoundedAttributeBonusAbility extends Ability {
    /**
     * bonus and ceiling are both restricted to the range 0 to 1,000,000.
     */
    public static final MapCodec<BoundedAttributeBonusAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Attribute.CODEC.fieldOf("attribute").forGetter(a -> a.attribute),
            Codec.doubleRange(0.0, 1.0e6).fieldOf("bonus").forGetter(a -> a.bonus),
            Codec.doubleRange(0.0, 1.0e6).fieldOf("ceiling").forGetter(a -> a.ceiling),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, BoundedAttributeBonusAbility::new));
    private final Holder<Attribute> attribute;
    private final double bonus;
    private final double ceiling;

    public BoundedAttributeBonusAbility(Holder<Attribute> attribute, double bonus, double ceiling, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.attribute = attribute;
        this.bonus = bonus;
        this.ceiling = ceiling;
    }

    /**
     * The modifier id is unique per power and ability key; for example, power ns:speed with
     * ability key boost gives ns:speed/boost.
     */
    private Identifier id(AbilityInstance<?> instance) {
        AbilityReference ref = instance.getReference();
        return Identifier.fromNamespaceAndPath(ref.powerId().getNamespace(), ref.powerId().getPath() + "/" + ref.abilityKey());
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (entity.level().isClientSide()) return true;
        AttributeInstance data = entity.getAttribute(attribute); if (data == null) return true;
        Identifier id = id(instance);
        // amount stays 0 when the ability is disabled, which removes any existing modifier below
        // and adds nothing.
        AttributeModifier old = data.getModifier(id); double amount = 0.0;
        if (enabled) {
            double current = AttributeValues.without(data, id);
            double base = 0.0; double total = 1.0;
            // Rebuilds the multipliers applied to additive amounts, skipping this ability's own
            // modifier: base-multiplied amounts sum, and total-multiplied factors multiply.
            for (AttributeModifier modifier : data.getModifiers()) {
                if (modifier.id().equals(id)) continue;
                if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                    base += modifier.amount();
                } else if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                    total *= 1.0 + modifier.amount();
                }
            }
            // Worked example: current 10, bonus 4, ceiling 12, base-multiplied amounts summing to
            // 0.5, and one total-multiplied 0.2. The multiplier is 1.5 × 1.2 = 1.8, the wanted
            // increase is min(4, 2) = 2, and the amount is 2 / 1.8 ≈ 1.111, which scales back to
            // +2 for a final value of 12. A current value at or above ceiling gives 0. A
            // non-finite current value, or a non-positive or non-finite multiplier, also leaves 0.
            double multiplier = (1.0 + base) * total;
            if (Double.isFinite(current) && multiplier > 0.0 && Double.isFinite(multiplier))
                amount = Math.max(0.0, Math.min(bonus, ceiling - current)) / multiplier;
        }
        // A changed amount removes the old modifier; a matching one is kept as it is.
        if (old != null && Math.abs(old.amount() - amount) > 1.0e-10) {
            data.removeModifier(id); old = null;
        }
        // Only positive amounts are added, so zero headroom leaves no modifier.
        if (old == null && amount > 0.0)
            data.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        return true;
    }
    /**
     * Removes only this instance's modifier; other bonuses on the attribute stay.
     */
    @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return; AttributeInstance data = entity.getAttribute(attribute);
        if (data != null) data.removeModifier(id(instance));
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.BOUNDED_ATTRIBUTE_BONUS.get(); }

    public static final class Serializer extends FenviliaAbilitySerializer<BoundedAttributeBonusAbility> {
        @Override public MapCodec<BoundedAttributeBonusAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, BoundedAttributeBonusAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Adds up to bonus to the current final attribute, stopping at ceiling. Existing stronger values are never reduced. Excludes its own transient modifier, respects other multiplier operations and removes only its own contribution on disable. No base or genetic data is changed.");
            builder.add("attribute", TYPE_STRING, "Target attribute.");
            builder.add("bonus", SettingType.simple("Number"), "Maximum final-value increase.");
            builder.add("ceiling", SettingType.simple("Number"), "Highest value this bonus can produce; stronger existing values remain unchanged.");
        }
    }
}
