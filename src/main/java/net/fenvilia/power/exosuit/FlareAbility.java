/*
 * Handles a leggings flare launcher on the server. Each tick it turns the flare_forward and
 * flare_backward abilities into press edges, watches the worn leggings stack, and drives the
 * synced EXTENDED attachment that marks the launcher as deployed. With weapons mode on and flares
 * selected, a press either deploys the launcher or, once the flare_open timer reaches 7, fires
 * through FlareSystems. Otherwise the launcher is stowed unless armour mode keeps it out. register
 * must be given the mod event bus to create the serializer and attachment types.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

public final class FlareAbility extends Ability {

    /**
     * Only the common ability settings are read.
     */
    public static final MapCodec<FlareAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, FlareAbility::new));
    private static final DeferredRegister<AbilitySerializer<?>> TYPES = DeferredRegister.create(PalladiumRegistryKeys.ABILITY_SERIALIZER, "fenvilia");
    public static final Supplier<Serializer> TYPE = TYPES.register("suit_flares", Serializer::new);
    private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Defaults to false and is synced to clients as a boolean.
     */
    public static final Supplier<AttachmentType<Boolean>> EXTENDED = DATA.register("flare_extended", () -> AttachmentType.builder(() -> false).sync(ByteBufCodecs.BOOL).build());

    public static void register(final IEventBus bus) {
        TYPES.register(bus);
        DATA.register(bus);
    }

    public FlareAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    /**
     * source is the last leggings stack seen, compared by identity; left and right hold the
     * previous tick's forward and backward states for edge detection; tick guards against a second
     * run in one game tick.
     */
    private static final class State {
        Object source;
        boolean left;
        boolean right;
        long tick = Long.MIN_VALUE;
    }

    /**
     * Keyed weakly by entity, so several instances of this ability on one entity share one State,
     * and the tick guard lets only the first run per game tick.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    private static AbilityInstance<?> ability(final LivingEntity entity, final String id) {
        // Looks in the power returned for part 2; a null power gives null, which makes down()
        // false and timer() 0.
        final PowerInstance power = SuitModels.powerForPart(entity, 2);
        return power == null ? null : AbilityLookup.get(power, id);
    }

    private static boolean down(final LivingEntity entity, final String id) {
        final var ability = ability(entity, id);
        return ability != null && ability.isEnabled();
    }

    public static int timer(final LivingEntity entity) {
        final var reveal = ability(entity, "flare_open");
        return reveal == null ? 0 : reveal.getAnimationTimerValue();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean conditionsMet) {
        if (entity.level().isClientSide()) return true;
        final var state = STATES.computeIfAbsent(entity, key -> new State());
        final long now = entity.level().getGameTime();
        if (state.tick == now) return true;
        state.tick = now;
        final boolean forward = down(entity, "flare_forward");
        final boolean backward = down(entity, "flare_backward");
        // These are true only on the tick a key becomes enabled; holding forward for three ticks
        // gives left true on the first tick only.
        boolean left = forward && !state.left;
        boolean right = backward && !state.right;
        state.left = forward;
        state.right = backward;
        final ItemStack legs = entity.getItemBySlot(EquipmentSlot.LEGS);
        // A different leggings stack object cancels this tick's presses and retracts the launcher.
        if (state.source != legs) {
            state.source = legs;
            left = right = false;
            entity.setData(EXTENDED.get(), false);
        }
        // Armour mode keeps the flares extended while the launcher is available.
        if (SuitArmorModes.active(entity) && FlareSystems.available(entity)) entity.setData(EXTENDED.get(), true);
        final boolean flareMode = conditionsMet && down(entity, "weapons") && WeaponModes.selected(entity, "flares") && FlareSystems.available(entity);
        if (flareMode) {
            if (left || right) {
                // If both presses land on the same tick, left wins and fire receives false; a
                // backward-only press passes true.
                if (!FlareSystems.wants(entity)) {
                    // The first press only deploys the launcher.
                    if (timer(entity) == 0) entity.setData(EXTENDED.get(), true);
                } else if (timer(entity) >= 7) {
                    // Fire once the launcher is fully open.
                    FlareSystems.fire(entity, !left);
                }
            }
            // In flare mode the stow check below is skipped.
            return true;
        }
        // Outside flare mode a wanted launcher is retracted, unless armour mode is on and the
        // launcher is available.
        if (FlareSystems.wants(entity) && (!SuitArmorModes.active(entity) || !FlareSystems.available(entity))) entity.setData(EXTENDED.get(), false);
        return true;
    }

    @Override
    public void lastTick(final LivingEntity entity, final AbilityInstance<?> instance) {
        STATES.remove(entity);
        // The attachment is reset only on the server, and the reset reaches clients through its
        // sync.
        if (!entity.level().isClientSide()) entity.setData(EXTENDED.get(), false);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return TYPE.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<FlareAbility> {
        @Override
        public MapCodec<FlareAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(final CodecDocumentationBuilder<Ability, FlareAbility> builder, final HolderLookup.Provider registries) {
            builder.setDescription("Physical leggings flare module. Native Weapons mode; deploy-only first click, then forward/backward pairs and reverse stow on release. Sixteen real cartridges.");
        }
    }
}
