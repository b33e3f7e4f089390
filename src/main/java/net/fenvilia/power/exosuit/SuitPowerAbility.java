/*
 * A Palladium ability that runs an exosuit's per-tick server work: energy draw, armour attributes,
 * mask overlay sync, altitude icing and crouched-landing actions. Only the power instance that
 * owns the worn chestplate (part index 1) acts; any other instance returns early, so several suit
 * powers never stack their effects. When enabled it draws energy through `SuitEnergy.tickUnits`;
 * when disabled, and in `lastTick`, it deactivates energy. `armor` then recomputes the transient
 * modifiers. Landing state is kept per ability instance in a weak map.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class SuitPowerAbility extends Ability {
    /**
     * `base_cost` defaults to 100, `landing_action` defaults to empty, and `base_cost_per_second`
     * and `icing` are optional. Both costs lie in 0 to 1,000,000.
     */
    public static final MapCodec<SuitPowerAbility> CODEC =
        RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 1_000_000).optionalFieldOf("base_cost", 100)
                .forGetter(a -> a.base),
            Codec.intRange(0, 1_000_000).optionalFieldOf("base_cost_per_second")
                .forGetter(a -> a.perSecond),
            SuitIcing.Spec.CODEC.optionalFieldOf("icing")
                .forGetter(a -> a.icing),
            Action.LIST_CODEC.optionalFieldOf("landing_action", List.of())
                .forGetter(a -> a.landing),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
        ).apply(i, SuitPowerAbility::new));

    // Tracks the highest point of the current airborne phase for landing actions.
    private static final class Air {
        /**
         * Whether the previous tick found the entity off the ground.
         */
        boolean airborne;
        /**
         * Highest Y reached since leaving the ground.
         */
        double peak;
    }

    /**
     * Fixed modifier ids let `modifier` find and replace the same entry each tick rather than
     * adding new ones.
     */
    private static final Identifier ARMOR = Identifier.parse("fenvilia:exosuit_armor");
    private static final Identifier TOUGHNESS = Identifier.parse("fenvilia:exosuit_armor_toughness");

    private final List<Action> landing;
    /**
     * Landing state per ability instance, with weak keys.
     */
    private final Map<AbilityInstance<?>, Air> air = new WeakHashMap<>();
    private final int base;
    private final Optional<Integer> perSecond;
    private final Optional<SuitIcing.Spec> icing;

    public SuitPowerAbility(
        int base,
        Optional<Integer> perSecond,
        Optional<SuitIcing.Spec> icing,
        List<Action> landing,
        AbilityProperties properties,
        AbilityStateManager state,
        List<EnergyBarUsage> energyBars
    ) {
        super(properties, state, energyBars);
        this.base = base;
        this.perSecond = perSecond;
        this.icing = icing;
        this.landing = List.copyOf(landing);
    }

    public int baseCost() { return base; }
    /**
     * Without an override, the per-tick base is scaled by 20 ticks to a per-second figure; for
     * example, the default 100 gives 2000.
     */
    public int baseUnits() { return perSecond.orElse(base * 20); }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Client ticks do nothing and keep the ability running.
        if (entity.level().isClientSide()) return true;
        PowerInstance owner = SuitModels.powerForPart(entity, 1);
        // If no power owns the chestplate, the tick continues; only a different owner stops it.
        if (owner != null && owner != instance.getPowerInstance()) return true;
        if (enabled) {
            var mask = AbilityLookup.get(instance.getPowerInstance(), "mask");
            // Overlay sync runs only when this power also owns the helmet (part 0).
            if (mask != null && SuitModels.powerForPart(entity, 0)
                    == instance.getPowerInstance()) {
                SuitParts.syncMaskOverlay(entity, mask.getAnimationTimerValue());
            }
            // Landing tracking is skipped while fitting or when no actions are set.
            if (!landing.isEmpty() && !SuitWear.fitting(entity)) {
                Air state = air.computeIfAbsent(instance, ignored -> new Air());
                if (!entity.onGround()) {
                    // The first airborne tick resets the peak to the current height, so an earlier
                    // flight's peak is not reused.
                    if (!state.airborne) {
                        state.peak = entity.getY();
                    }
                    state.airborne = true;
                    state.peak = Math.max(state.peak, entity.getY());
                } else if (state.airborne) {
                    // Needs at least one block of descent and crouching at touchdown. For example,
                    // a peak of 70.0 landing at 68.5 runs the actions, but landing at 69.2 does
                    // not.
                    if (state.peak - entity.getY() >= 1.0 && entity.isShiftKeyDown()) {
                        Action.runList(landing, DataContext.forAbility(entity, instance));
                    }
                    state.airborne = false;
                }
            }
            // With no chestplate owner this comparison fails, so icing needs the chestplate to
            // belong to this power.
            if (SuitModels.powerForPart(entity, 1) == instance.getPowerInstance()) {
                icing.ifPresent(spec -> SuitIcing.tick(entity, spec));
            }
            SuitEnergy.tickUnits(entity, baseUnits());
        } else {
            SuitEnergy.deactivate(entity);
        }
        // Runs whether enabled or not, so losing power removes the armour bonus.
        armor(entity);
        return true;
    }

    /**
     * While the suit is powered, the worn chestplate's modern model gives its armour and
     * toughness; otherwise both modifiers go. The primitive suit gives none.
     */
    private static void armor(LivingEntity entity) {
        SuitParts.Data d = entity.getItemBySlot(EquipmentSlot.CHEST).get(SuitParts.DATA.get());
        boolean on = d != null && SuitModels.modern(d.model()) && SuitEnergy.powered(entity);
        modifier(entity.getAttribute(Attributes.ARMOR), ARMOR, on ? SuitModels.armor(d.model()) : 0.0);
        modifier(entity.getAttribute(Attributes.ARMOR_TOUGHNESS), TOUGHNESS, on ? SuitModels.toughness(d.model()) : 0.0);
    }

    // A changed amount replaces the transient modifier; zero leaves none.
    private static void modifier(AttributeInstance attribute, Identifier id, double amount) {
        if (attribute == null) return;
        AttributeModifier old = attribute.getModifier(id);
        // An exact match means no change, which avoids removing and re-adding the modifier on
        // every tick.
        if (old != null && old.amount() == amount) return;
        attribute.removeModifier(id);
        if (amount != 0.0)
            attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * If another power owns the chestplate, only this instance's landing state is dropped.
     * Otherwise energy is deactivated, armour recomputed (removing it once unpowered), icing
     * runtime cleared and landing state dropped.
     */
    @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        PowerInstance owner = SuitModels.powerForPart(entity, 1);
        if (owner != null && owner != instance.getPowerInstance()) {
            air.remove(instance);
            return;
        }
        SuitEnergy.deactivate(entity);
        armor(entity);
        SuitIcing.clearRuntime(entity);
        air.remove(instance);
    }

    @Override
    public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.SUIT_POWER.get(); }

    public static final class Serializer extends FenviliaAbilitySerializer<SuitPowerAbility> {
        @Override public MapCodec<SuitPowerAbility> codec() { return CODEC; }

        @Override
        public void addDocumentation(
            CodecDocumentationBuilder<Ability, SuitPowerAbility> builder,
            HolderLookup.Provider provider
        ) {
            builder.setDescription("Runs the shared Exosuit RF supply. Charges the physical suit RF reserve at the energy module transfer rate, using the internal reactor if present, otherwise Curios. Abilities discharge the reserve independently of that charge rate. Fitting previews cannot consume RF.");
            builder.addOptional(
                "base_cost", SettingType.simple("Integer"),
                "Base RF discharged from the suit reserve per server tick; reactor charging has its own module transfer limit.",
                100
            );
            builder.addOptional(
                "base_cost_per_second", SettingType.simple("Integer"),
                "Overrides base_cost with RF per second. Exact integer remainder follows the chestplate; charged once per active tick, with no offline debt."
            );
            builder.addOptional(
                "landing_action", SettingType.simple("Action list"),
                "Optional native actions on crouched touchdown after at least one block of descent. No grounded crouch trigger."
            );
            builder.addOptional(
                "icing", SettingType.simple("Object"),
                "Optional altitude icing: altitude, accumulation and thaw per tick, failure threshold and lower recovery threshold. Omitting it disables icing."
            );
        }
    }
}
