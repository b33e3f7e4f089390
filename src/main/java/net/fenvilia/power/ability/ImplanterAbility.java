/*
 * Runs an implant or extract operation when the ability activates, taking its choices from other
 * mode-switch abilities in the same power. On the server, firstTick resolves the required selector
 * reference and, if configured, the type_selector reference. It reads each one's active key and
 * passes the range, the action key and the optional type key to ImplanterService.use. If either
 * reference fails to resolve, the whole activation is skipped.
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
import net.minecraft.world.entity.player.Player;
import net.fenvilia.item.ImplanterService;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.registry.PalladiumRegistries;

/** Ability-driven implanter: the configured action selector plus an optional native type selector. */
public final class ImplanterAbility extends Ability {
    public static final Identifier ID = Identifier.parse("fenvilia:implanter");
    /**
     * range must lie between 0.1 and 64 blocks and defaults to 2, so decoding a value outside that
     * range fails. An absent type_selector decodes as Optional.empty.
     */
    public static final MapCodec<ImplanterAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(0.1, 64.0).optionalFieldOf("range", 2.0D).forGetter(ability -> ability.range),
            AbilityReference.CODEC.fieldOf("selector").forGetter(ability -> ability.selector),
            AbilityReference.CODEC.optionalFieldOf("type_selector").forGetter(ability -> ability.typeSelector),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, ImplanterAbility::new));

    private final double range;
    private final AbilityReference selector;
    /**
     * When empty, the service is called without a type key.
     */
    private final Optional<AbilityReference> typeSelector;

    /**
     * Convenience constructor for callers that have no type selector.
     */
    public ImplanterAbility(double range, AbilityReference selector, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        this(range, selector, Optional.empty(), properties, state, usages);
    }

    public ImplanterAbility(double range, AbilityReference selector, Optional<AbilityReference> typeSelector, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.range = range;
        this.selector = selector;
        this.typeSelector = typeSelector;
    }

    // The serializer is looked up in the registry by ID.
    @Override public AbilitySerializer<?> getSerializer() {
        // Unlike the other abilities here, the serializer is found by ID in Palladium's serializer
        // registry at call time. A missing registration therefore fails with an
        // IllegalStateException naming the expected ID, rather than returning null.
        AbilitySerializer<?> serializer = PalladiumRegistries.ABILITY_SERIALIZER.getValue(ID);
        if (serializer == null) throw new IllegalStateException("Register ImplanterAbility.Serializer as " + ID);
        return serializer;
    }

    @Override public void firstTick(final net.minecraft.world.entity.LivingEntity entity, final AbilityInstance<?> instance) {
        // The client side and non-player entities do nothing, because ImplanterService.use takes a
        // Player.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        // References resolve against this instance's own power instance. A missing ability, or one
        // that is not a ModeSwitchAbility, ends the activation without a use.
        AbilityInstance<?> selection = this.selector.getInstance(entity, instance.getPowerInstance());
        if (selection == null || !(selection.getAbility() instanceof ModeSwitchAbility)) return;
        if (this.typeSelector.isEmpty()) {
            ImplanterService.use(player, this.range, ModeSwitchAbility.getActiveKey(selection));
        } else {
            AbilityInstance<?> type = this.typeSelector.get().getInstance(entity, instance.getPowerInstance());
            // When a type selector is configured but cannot be resolved, the call is skipped
            // entirely rather than falling back to the two-key form.
            if (type == null || !(type.getAbility() instanceof ModeSwitchAbility)) return;
            // Both active keys are read once here in firstTick, so only the modes selected at
            // activation are passed on.
            ImplanterService.use(player, this.range, ModeSwitchAbility.getActiveKey(selection), ModeSwitchAbility.getActiveKey(type));
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ImplanterAbility> {
        @Override public MapCodec<ImplanterAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, ImplanterAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Implants or extracts a registered implant on activation. type_selector optionally references a native mode switch whose keys are implant registry IDs. "
                    + "Crouch for self; otherwise targets living entities in range. Consumes one item only on successful installation.");
            builder.addOptional("range", TYPE_DOUBLE, "Maximum operation distance in blocks.", 2.0D);
            builder.add("selector", TYPE_STRING, "Ability reference to the native implant/extract mode selector.");
            builder.addOptional("type_selector", TYPE_STRING, "Ability reference to the registry-backed implant type selector.");
        }
    }
}
