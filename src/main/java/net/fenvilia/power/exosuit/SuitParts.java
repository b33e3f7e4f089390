/*
 * Defines the data component carried by every exosuit part item, builds a suit's four stacks,
 * checks parts, and manages the helmet mask. `Data` holds model, name, part, colours, light and
 * livery, and three registered components persist it and sync it to clients. On each player tick
 * `observeHelmet` runs. On the server, when a different MARK4 or MARK6 helmet stack appears in the
 * head slot, it closes the mask and stamps a fresh fit UUID. On the client, a changed UUID rewinds
 * the mask animation. `mask` and `syncMaskOverlay` change `MASK_OPEN` and the helmet's camera
 * overlay, and `register` wires components, listeners and the `exosuit helmet` command.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class SuitParts {
    // Old max damage per part (helmet, chestplate, leggings, boots); doubled on normalization.
    private static final int[] LEGACY_DURABILITY = { 454, 660, 619, 536 };
    /**
     * The order is the slot index used throughout: 0 helmet, 1 chestplate, 2 leggings, 3 boots.
     * `valid`, `LEGACY_DURABILITY` and the order of `create`'s result all rely on it.
     */
    public static final List<String> PARTS = List.of("helmet", "chestplate", "leggings", "boots");

    public record Data(
        Identifier model,
        String name,
        String part,
        List<Integer> colors,
        int light,
        String livery
    ) {
        /**
         * Convenience constructor that fixes the livery to "standard", which the compact
         * constructor accepts for any model that `HeavyLiveries.valid` allows.
         */
        public Data(
            Identifier model,
            String name,
            String part,
            List<Integer> colors,
            int light
        ) {
            this(model, name, part, colors, light, "standard");
        }

        /**
         * Name is 1 to 32 characters and colours are 1 to 8 entries; each colour and the light
         * value lie in 0 to 0xFFFFFF. A missing livery decodes as "standard". Decoded values still
         * pass through the compact constructor's checks.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("model").forGetter(Data::model),
            Codec.string(1, 32).fieldOf("name").forGetter(Data::name),
            Codec.STRING.fieldOf("part").forGetter(Data::part),
            Codec.intRange(0, 0xFFFFFF).listOf(1, 8).fieldOf("colors").forGetter(Data::colors),
            Codec.intRange(0, 0xFFFFFF).fieldOf("light").forGetter(Data::light),
            Codec.STRING.optionalFieldOf("livery", "standard").forGetter(Data::livery)
        ).apply(i, Data::new));

        /**
         * A livery must pass `HeavyLiveries.valid`, and only heavy models may use a non-standard
         * one. `colors` becomes an unmodifiable copy, and `part` must be one of `PARTS`.
         */
        public Data {
            if (!HeavyLiveries.valid(livery) || (!livery.equals("standard") && !SuitModels.heavy(model)))
                throw new IllegalArgumentException("Invalid livery");
            colors = List.copyOf(colors);
            if (!PARTS.contains(part)) throw new IllegalArgumentException("Unknown suit part");
        }
    }

    private static final DeferredRegister.DataComponents TYPES =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * Persisted with the codec and sent to clients, so renderers and client-side `observeHelmet`
     * see the same part data as the server.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Data>> DATA =
        TYPES.registerComponentType("exosuit_part", builder -> builder
            .persistent(Data.CODEC)
            .networkSynchronized(ByteBufCodecs.fromCodec(Data.CODEC)));
    /**
     * When absent it counts as closed, because every read uses `getOrDefault(..., false)`.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> MASK_OPEN =
        TYPES.registerComponentType("exosuit_mask_open", builder -> builder
            .persistent(Codec.BOOL)
            .networkSynchronized(ByteBufCodecs.BOOL));
    /**
     * Server-side map of the last head stack seen per entity, compared by object identity. Weak
     * keys let removed entities be collected.
     */
    private static final Map<LivingEntity, ItemStack> HELMETS = new WeakHashMap<>();
    /**
     * Client-side map of the last fit UUID seen per entity, used to detect that the server stamped
     * a new helmet fit.
     */
    private static final Map<LivingEntity, UUID> FITS = new WeakHashMap<>();
    /**
     * A random UUID written whenever the server sees a new MARK4 or MARK6 helmet stack. It reaches
     * clients through network sync, where a changed value triggers the closed pose.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> HELMET_FIT =
        TYPES.registerComponentType("exosuit_helmet_fit", builder -> builder
            .persistent(UUIDUtil.CODEC)
            .networkSynchronized(ByteBufCodecs.fromCodec(UUIDUtil.CODEC)));

    /**
     * Finds the power instance for the head item's model and rewinds its "mask" ability animation
     * to 0, then ticks once so the closed state shows. It reads `Data` without a null check, so
     * callers only use it after `valid` has passed for the helmet.
     */
    private static void closedPose(LivingEntity user) {
        var power = PowerUtil.getPowerHandler(user).getPowerInstance(
            SuitModels.powerId(user.getItemBySlot(EquipmentSlot.HEAD)
                .get(DATA.get()).model())
        );
        AbilityInstance<?> mask = power == null ? null : AbilityLookup.get(power, "mask");
        if (mask != null && mask.getAnimationTimer() != null) {
            mask.getAnimationTimer().set(0).tick();
        }
    }

    public static void observeHelmet(LivingEntity user) {
        ItemStack stack = user.getItemBySlot(EquipmentSlot.HEAD);
        if (user.level().isClientSide()) {
            UUID fit = stack.get(HELMET_FIT.get());
            if ((valid(stack, 0, AssemblyDefinitions.MARK4)
                || valid(stack, 0, AssemblyDefinitions.MARK6))
                && fit != null) {
                // `put` returns the previous value, so this is true on the first sighting and on
                // any new UUID. For example, seeing A then A does nothing, but B after A rewinds
                // the animation.
                if (!fit.equals(FITS.put(user, fit))) {
                    closedPose(user);
                }
            } else {
                // Forgetting the UUID means that putting the same helmet back on rewinds the pose
                // again.
                FITS.remove(user);
            }
            return;
        }
        // The check is by identity: a new stack object counts as a newly worn helmet even with
        // identical contents.
        ItemStack old = HELMETS.put(user, stack);
        if (old != stack
            && (valid(stack, 0, AssemblyDefinitions.MARK4)
                || valid(stack, 0, AssemblyDefinitions.MARK6))) {
            // A newly worn helmet always starts closed, and the new fit UUID tells clients to
            // reset their animation to match.
            stack.set(MASK_OPEN.get(), false);
            stack.set(HELMET_FIT.get(), UUID.randomUUID());
            closedPose(user);
        }
        // Dropping empty slots keeps the map from holding stacks, and the next real helmet then
        // differs from the stored `null`.
        if (stack.isEmpty()) HELMETS.remove(user);
    }

    /**
     * True for the non-helmet parts of MARK4 or MARK6. Unlike `valid`, it does not check stack
     * count or item type.
     */
    public static boolean stationBody(ItemStack stack) {
        Data data = stack.get(DATA.get());
        return data != null
            && (data.model().equals(AssemblyDefinitions.MARK4)
                || data.model().equals(AssemblyDefinitions.MARK6))
            && !data.part().equals("helmet");
    }

    /**
     * While fitting, the mask always counts as open; otherwise the helmet's `MASK_OPEN` flag
     * decides.
     */
    public static boolean maskOpen(LivingEntity entity) {
        return SuitWear.fitting(entity)
            || entity.getItemBySlot(EquipmentSlot.HEAD)
                .getOrDefault(MASK_OPEN.get(), false);
    }

    /**
     * Fails if the head item is not an operating part, if a closed mask would open without suit
     * power, or if ability or stasis blocks input. Closing needs no power. Returns true even when
     * the state was already as requested.
     */
    public static boolean mask(ServerPlayer player, boolean open) {
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!operating(helmet, 0)
            || (open && !maskOpen(player) && !SuitEnergy.powered(player))
            || PreventActionsAbility.blocked(player)
            || StasisControl.abilityInputBlocked(player)) {
            return false;
        }
        Equippable equip = helmet.get(DataComponents.EQUIPPABLE);
        if (equip == null) return false;
        // Sound plays only on a real change and only for rig helmets, so the primitive helmet
        // toggles silently.
        boolean changed = helmet.getOrDefault(MASK_OPEN.get(), false) != open;
        helmet.set(MASK_OPEN.get(), open);
        if (changed && SuitModels.validRigPart(helmet, 0)) {
            SuitMaskSounds.changed(player, helmet, open);
        }
        // Marks the inventory dirty and broadcasts it, so the client receives the changed
        // component.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * `timer` is the mask animation timer. The overlay switches only near the end of the
     * animation: opening waits until 14 or more, closing until 4 or less. For example, open at 10
     * returns; open at 14 clears the overlay; closed at 3 sets it.
     */
    public static void syncMaskOverlay(LivingEntity user, int timer) {
        ItemStack helmet = user.getItemBySlot(EquipmentSlot.HEAD);
        if (!ExosuitStand.valid(helmet, 0)) return;
        Equippable equip = helmet.get(DataComponents.EQUIPPABLE);
        if (equip == null) return;
        boolean open = maskOpen(user);
        if ((open && timer < 14) || (!open && timer > 4)) return;
        Optional<Identifier> overlay = open
            ? Optional.empty() : Optional.of(Identifier.parse("fenvilia:misc/exosuit_mask"));
        // Skips the rebuild when the overlay already matches, so steady ticks do not rewrite the
        // component.
        if (equip.cameraOverlay().equals(overlay)) return;
        // `Equippable` is rebuilt with every field copied except the camera overlay.
        helmet.set(DataComponents.EQUIPPABLE, new Equippable(
            equip.slot(), equip.equipSound(), equip.assetId(),
            overlay, equip.allowedEntities(), equip.dispensable(),
            equip.swappable(), equip.damageOnHurt(),
            equip.equipOnInteract(), equip.canBeSheared(),
            equip.shearingSound()));
        if (user instanceof ServerPlayer player) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }

    /**
     * The component registry goes on the mod bus, while the tick, stop and command listeners go on
     * the game bus.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) ->
            observeHelmet(event.getEntity()));
        // Clears both maps so no entities or stacks from a stopped server stay in them.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            HELMETS.clear();
            FITS.clear();
        });
        FootRepulsors.register(bus);
        SuitMaskSounds.register();
        SuitMechanismSounds.register();
        HeavyShoulderMissiles.register(bus);
        SuitTelemetry.register(bus);
        // Adds `exosuit helmet`, which toggles, and `exosuit helmet open|close|toggle`. Each
        // returns 1 when `mask` succeeds and 0 otherwise.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            var root = Commands.literal("exosuit");
            var helmet = Commands.literal("helmet")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    return mask(player, !maskOpen(player)) ? 1 : 0;
                });
            for (String state : List.of("open", "close", "toggle")) {
                helmet.then(Commands.literal(state).executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // "open" asks for true, "close" for false, and "toggle" for the opposite of
                    // the current state.
                    return mask(player, state.equals("open")
                        || (state.equals("toggle") && !maskOpen(player))) ? 1 : 0;
                }));
            }
            event.getDispatcher().register(root.then(helmet));
        });
    }

    /**
     * Returns four stacks in `PARTS` order, each with `Data` using the standard livery, a custom
     * name, and a possibly adjusted `Equippable`.
     */
    public static List<ItemStack> create(
        Identifier model,
        String name,
        List<Integer> colors,
        int light,
        List<ItemStack> modules
    ) {
        List<ItemStack> result = new ArrayList<>();
        for (String part : PARTS) {
            ItemStack stack = AssemblyDefinitions.item(
                "fenvilia:exosuit_" + part).getDefaultInstance();
            stack.set(DATA.get(), new Data(model, name, part, colors, light));
            // Modern models lose the camera overlay. They keep allowed entities except MARK4 and
            // MARK6, where the restriction is cleared.
            if (SuitModels.modern(model)) {
                Equippable equip = stack.get(DataComponents.EQUIPPABLE);
                if (equip != null) {
                    stack.set(DataComponents.EQUIPPABLE, new Equippable(
                        equip.slot(),
                        equip.equipSound(),
                        equip.assetId(),
                        Optional.empty(),
                        !model.equals(AssemblyDefinitions.MARK4)
                            && !model.equals(AssemblyDefinitions.MARK6)
                            ? equip.allowedEntities()
                            : Optional.empty(),
                        equip.dispensable(),
                        equip.swappable(),
                        equip.damageOnHurt(),
                        equip.equipOnInteract(),
                        equip.canBeSheared(),
                        equip.shearingSound()));
                }
            }
            // MARK4 and MARK6 body parts become non-dispensable, non-swappable and not equipped on
            // interact, the same set that `stationBody` identifies.
            if ((model.equals(AssemblyDefinitions.MARK4)
                || model.equals(AssemblyDefinitions.MARK6))
                && !part.equals("helmet")) {
                Equippable equip = stack.get(DataComponents.EQUIPPABLE);
                if (equip != null) {
                    stack.set(DataComponents.EQUIPPABLE, new Equippable(
                        equip.slot(), equip.equipSound(), equip.assetId(),
                        equip.cameraOverlay(), equip.allowedEntities(),
                        false, false, equip.damageOnHurt(), false,
                        equip.canBeSheared(), equip.shearingSound()));
                }
            }
            // For example, name "Ranger" with part "boots" gives "Ranger — Boots".
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(
                name + " — " + Character.toUpperCase(part.charAt(0)) + part.substring(1)
            ));
            // Modules are stored only on the chestplate, and only if at least one is non-empty.
            if (part.equals("chestplate") && modules.stream().anyMatch(item -> !item.isEmpty())) {
                stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(modules));
            }
            result.add(stack);
        }
        return result;
    }

    /**
     * The index bounds are tested first, so `PARTS.get` never receives an out-of-range index. For
     * example, `valid(stack, 0, MARK4)` needs a single MARK4 helmet on the helmet item.
     */
    public static boolean valid(ItemStack stack, int index, Identifier model) {
        Data data = stack.get(DATA.get());
        return index >= 0 && index < 4
            && stack.getCount() == 1
            && data != null
            && data.model().equals(model)
            && data.part().equals(PARTS.get(index))
            && stack.is(AssemblyDefinitions.item("fenvilia:exosuit_" + data.part()));
    }

    /**
     * Doubles max damage only while it still equals the legacy value, so repeated calls do nothing
     * more. A chestplate at 660 becomes 1320, and the next call sees 1320 and leaves it.
     */
    public static void normalizeDurability(ItemStack stack, int index) {
        if (!operating(stack, index)) return;
        int old = LEGACY_DURABILITY[index];
        if (stack.getMaxDamage() == old) {
            stack.set(DataComponents.MAX_DAMAGE, old * 2);
        }
    }

    /**
     * Checks run in order: a heavy model with a non-standard livery gives 3, MARK6 gives 3,
     * PRIMITIVE gives 1, another modern model gives 2, and otherwise the stored colour count.
     */
    public static int paintChannels(Data data) {
        return SuitModels.heavy(data.model()) && !data.livery().equals("standard") ? 3
            : data.model().equals(AssemblyDefinitions.MARK6) ? 3
            : data.model().equals(AssemblyDefinitions.PRIMITIVE) ? 1
            : SuitModels.modern(data.model()) ? 2 : data.colors().size();
    }

    public static boolean operating(ItemStack stack, int index) {
        return valid(stack, index, AssemblyDefinitions.PRIMITIVE)
            || SuitModels.validRigPart(stack, index);
    }

    /**
     * Needs exactly four stacks, each with `Data`, with no repeated part and one shared model.
     * Because parts are limited to `PARTS`, this means one of each. Stack count and item type are
     * not checked.
     */
    public static boolean compatible(List<ItemStack> parts) {
        if (parts.size() != 4) return false;
        Identifier model = null;
        Set<String> seen = new HashSet<>();
        for (ItemStack stack : parts) {
            Data data = stack.get(DATA.get());
            if (data == null || !seen.add(data.part)) return false;
            if (model == null) model = data.model;
            else if (!model.equals(data.model)) return false;
        }
        return true;
    }

    private SuitParts() {}
}
