/*
 * Runs a server-side controller for chest-mounted shoulder guns. It reads the enabled state of
 * sibling abilities as buttons, turns them into press edges, toggles target marks with a ray hit,
 * and fires either a volley at the marked targets or a single manual shot. Per-entity State in a
 * weak map keeps the chest stack, controller instance and module id last seen, and a change in any
 * of them resets the controller. Two synced attachments carry the extended flag and the published
 * marks. Tick, the per-player tick listener and the logout and server-stop listeners all work on
 * that shared state.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.ai.AIAwareness;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIEndpoint;
import net.fenvilia.ai.AIHudLayout;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.ai.AISensors;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.registry.PalladiumRegistryKeys;
import net.threetag.palladium.util.PlayerUtil;

/**
 * Mark II shoulder controller. Reads:
 * {@code weapons}, {@code shoulder_fire_input}, {@code shoulder_mark_input}
 * and {@code shoulder_open}.
 */
public final class ShoulderGunAbility extends Ability {
    /**
     * No fields of its own: the ability is built only from the common properties, state and
     * energy-bar usages.
     */
    public static final MapCodec<ShoulderGunAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, ShoulderGunAbility::new));
    private static final DeferredRegister<AbilitySerializer<?>> SERIALIZERS = DeferredRegister.create(
            PalladiumRegistryKeys.ABILITY_SERIALIZER, "fenvilia");
    /**
     * Registered as "suit_shoulder_guns" in the "fenvilia" namespace; getSerializer returns this
     * holder's value.
     */
    public static final DeferredHolder<AbilitySerializer<?>, Serializer> SERIALIZER = SERIALIZERS.register(
            "suit_shoulder_guns", Serializer::new);
    private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Defaults to false and is synced as a boolean. stop writes false, while resetController,
     * maintenance and tick write true.
     */
    public static final Supplier<AttachmentType<Boolean>> EXTENDED = DATA.register(
            "shoulder_extended", () -> AttachmentType.builder(() -> false).sync(ByteBufCodecs.BOOL).build());
    /**
     * Encodes a mark as its numeric entity id, its UUID and an int colour.
     */
    private static final Codec<AISensors.Mark> MARK_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(AISensors.Mark::id),
            UUIDUtil.CODEC.fieldOf("uuid").forGetter(AISensors.Mark::uuid),
            Codec.INT.fieldOf("color").forGetter(AISensors.Mark::color)).apply(i, AISensors.Mark::new));
    /**
     * Defaults to an empty list and is synced only when the holder is the receiving player. The
     * list codec allows at most 8 entries, which matches the min(8, count) caps in prune and in
     * marking.
     */
    public static final Supplier<AttachmentType<List<AISensors.Mark>>> MARKS = DATA.register("shoulder_targets",
            () -> AttachmentType.<List<AISensors.Mark>>builder(List::of).sync(
                            (holder, iplayer) -> holder == iplayer, ByteBufCodecs.fromCodec(MARK_CODEC.listOf(0, 8)))
                    .build());

    /**
     * Controller memory for one entity. chest is compared by reference, so any new ItemStack
     * object in the slot counts as a change. tick starts at Long.MIN_VALUE so the first tick never
     * matches ArcReactor.now().
     */
    private static final class State {
        ItemStack chest = ItemStack.EMPTY;
        AbilityInstance<?> controller;
        UUID moduleId;
        final List<UUID> marks = new ArrayList<>();
        List<UUID> volley = List.of();
        boolean fireDown;
        boolean markDown;
        boolean closing;
        long tick = Long.MIN_VALUE;
    }

    /**
     * Keyed weakly by entity so unreferenced entities drop out; logout and server stop also remove
     * entries.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    public ShoulderGunAbility(AbilityProperties properties, AbilityStateManager stateManager,
            List<EnergyBarUsage> bars) {
        super(properties, stateManager, bars);
    }

    /**
     * Call with the mod event bus: it registers the deferred registers and ShoulderGuns' own
     * registrations there, and adds three listeners to the game bus.
     */
    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
        DATA.register(bus);
        ShoulderGuns.register(bus);
        // Maintenance runs for every server player each tick, even when this ability is not
        // ticking, so stowing and settling still happen.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) maintenance(player);
        });
        // stop runs before the removal so it can still set closing on the stored state and clear
        // the attachments.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            stop(event.getEntity());
            STATES.remove(event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> STATES.clear());
    }

    /**
     * Looks up a sibling ability by path in the power for suit part 1; returns null when there is
     * no such power.
     */
    private static AbilityInstance<?> ability(LivingEntity entity, String path) {
        PowerInstance power = SuitModels.powerForPart(entity, 1);
        return power == null ? null : AbilityLookup.get(power, path);
    }

    private static boolean enabled(LivingEntity entity, String path) {
        AbilityInstance<?> ability = ability(entity, path);
        return ability != null && ability.isEnabled();
    }

    /**
     * Returns 0 when the ability is missing; tick treats 9 or more as fully open.
     */
    public static int openTimer(LivingEntity entity) {
        AbilityInstance<?> ability = ability(entity, "shoulder_open");
        return ability == null ? 0 : ability.getAnimationTimerValue();
    }

    static boolean held(LivingEntity entity) {
        return enabled(entity, "weapons") && WeaponModes.selected(entity, "shoulder");
    }

    /** Needs a closed suit, a tactical AI chip and a visible sensors HUD panel. */
    public static boolean targetingAvailable(LivingEntity entity) {
        // Non-players never target; the checks after this need a ServerPlayer and an AI chip.
        if (!(entity instanceof ServerPlayer player) || !SuitAI.closed(entity)
                || !AIImplant.available(player) || !AIImplant.clientVisible(entity)) return false;
        AIIdentity identity = AIImplant.chip(entity).get(AIComponents.IDENTITY.get());
        // Needs the tactical role, a visible "sensors" panel and an awareness session that is not
        // hidden.
        return identity != null && identity.roles().contains(AIIdentity.Kind.TACTICAL)
                && AIHudLayout.panel(entity, "sensors").visible()
                && !AIAwareness.session(new AIEndpoint(player, null)).hidden;
    }

    /**
     * Turns stored UUIDs into marks with their current numeric ids, dropping any the server level
     * cannot find.
     */
    private static void publish(LivingEntity entity, State state) {
        List<AISensors.Mark> marks = new ArrayList<>();
        for (UUID id : state.marks) if (entity.level() instanceof ServerLevel level && level.getEntity(id) != null)
            marks.add(new AISensors.Mark(level.getEntity(id).getId(), id, 0xFF3333));
        List<AISensors.Mark> immutable = List.copyOf(marks);
        // Writes only on a change, so an unchanged list does not trigger a sync every tick.
        if (!entity.getData(MARKS.get()).equals(immutable)) entity.setData(MARKS.get(), immutable);
    }

    /**
     * Does nothing on the client. Setting closing makes tick wait until the open timer is back to
     * 0 before it acts again.
     */
    static void stop(LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        State state = STATES.get(entity);
        if (state != null) {
            state.marks.clear();
            state.volley = List.of();
            state.closing = true;
        }
        // The guns are stowed only when they are currently wanted: the chest is marked pending and
        // the extended flag is cleared.
        if (ShoulderGuns.wants(entity)) {
            ShoulderGuns.pending(entity.getItemBySlot(EquipmentSlot.CHEST));
            entity.setData(EXTENDED.get(), false);
        }
        if (!entity.getData(MARKS.get()).isEmpty()) entity.setData(MARKS.get(), List.of());
    }

    /**
     * Falls back to stop unless armor mode is active, the guns are available and not reloading.
     * Otherwise it clears targeting, clears closing and asks for the guns out.
     */
    private static void resetController(LivingEntity entity) {
        if (!SuitArmorModes.active(entity) || !ShoulderGuns.available(entity) || ShoulderGuns.reloading(
                entity.getItemBySlot(EquipmentSlot.CHEST))) {
            stop(entity);
            return;
        }
        State state = STATES.get(entity);
        if (state != null) {
            state.marks.clear();
            state.volley = List.of();
            state.closing = false;
        }
        if (!entity.getData(MARKS.get()).isEmpty()) entity.setData(MARKS.get(), List.of());
        if (!ShoulderGuns.wants(entity)) entity.setData(EXTENDED.get(), true);
    }

    private static void maintenance(ServerPlayer player) {
        // Stows when the guns are unavailable, or when they are neither held nor in armor mode.
        if (!ShoulderGuns.available(player) || (!held(player) && !SuitArmorModes.active(player))) {
            stop(player);
        } else if (SuitArmorModes.active(player)) {
            State armed = STATES.get(player);
            ItemStack armedChest = player.getItemBySlot(EquipmentSlot.CHEST);
            // In armor mode, closing is cleared only once the guns are fully in (timer 0) and not
            // reloading; after that the next pass re-extends them.
            if (armed != null && armed.closing && openTimer(player) == 0 && !ShoulderGuns.reloading(armedChest)) {
                armed.closing = false;
            }
            if (armed != null && !armed.closing && !ShoulderGuns.reloading(armedChest)) {
                player.setData(EXTENDED.get(), true);
            }
        }
        ItemStack chestStack = player.getItemBySlot(EquipmentSlot.CHEST);
        // Creative top-up: an installed module with 0 loaded and 0 in reserve gets
        // RESERVE_CAPACITY bullets in reserve, written through a copy and replace.
        if (player.isCreative() && ShoulderGuns.installed(chestStack) && ShoulderGuns.count(chestStack) == 0
                && ShoulderGuns.reserve(chestStack) == 0) {
            ItemStack before = ShoulderGuns.module(chestStack);
            ItemStack after = before.copy();
            ShoulderGuns.store(after, ItemStack.EMPTY, new ItemStack(AssemblyDefinitions.item("fenvilia:bullet"), ShoulderGuns.RESERVE_CAPACITY));
            ShoulderGuns.replace(chestStack, before, after);
        }
        long now = ArcReactor.now();
        // Settles the module from the open timer, the wanted state and the current time; the
        // reload sound plays only when settle reports true.
        if (ShoulderGuns.settle(chestStack, openTimer(player), ShoulderGuns.wants(player), now)) {
            RepulsorAbility.sound(player, "m4_carbine_reload", 1.0F, 1.0F);
        }
    }

    private static LivingEntity resolve(LivingEntity entity, UUID id) {
        // Returns null on the client, for unknown ids, or when the entity is not living.
        return entity.level() instanceof ServerLevel level && level.getEntity(id) instanceof LivingEntity target
                ? target : null;
    }

    /**
     * Drops marks that no longer resolve or are ineligible, then trims from the end. For example,
     * with 5 marks and 3 rounds loaded, the first 3 are kept.
     */
    private static void prune(LivingEntity entity, State state) {
        state.marks.removeIf(id -> {
            LivingEntity target = resolve(entity, id);
            return target == null || !ShoulderGuns.eligible(entity, target);
        });
        int max = Math.min(8, ShoulderGuns.count(entity.getItemBySlot(EquipmentSlot.CHEST)));
        while (state.marks.size() > max) state.marks.removeLast();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // The client does no work but still reports true.
        if (entity.level().isClientSide()) return true;
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        long now = ArcReactor.now();
        if (state.tick == now) return true; // run at most once per tick
        state.tick = now;

        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack module = ShoulderGuns.module(chest);
        // Gives a valid module a random id the first time, then re-reads it so the id comparison
        // below sees the stored stack.
        if (ShoulderGuns.validContents(module) && !module.has(ShoulderGuns.ID.get())) {
            ItemStack updated = module.copy();
            updated.set(ShoulderGuns.ID.get(), UUID.randomUUID());
            ShoulderGuns.replace(chest, module, updated);
            module = ShoulderGuns.module(chest);
        }
        UUID moduleId = module.get(ShoulderGuns.ID.get());
        // Resets on a new chest object, controller or module. The buttons are seeded from their
        // current state so a button already held at reset does not count as a press.
        if (state.chest != chest || state.controller != instance || !Objects.equals(state.moduleId, moduleId)) {
            resetController(entity);
            state.chest = chest;
            state.controller = instance;
            state.moduleId = moduleId;
            state.fireDown = enabled(entity, "shoulder_fire_input");
            state.markDown = enabled(entity, "shoulder_mark_input");
        }
        if (entity instanceof ServerPlayer player) maintenance(player);

        boolean fireDown = enabled(entity, "shoulder_fire_input");
        boolean markDown = enabled(entity, "shoulder_mark_input");
        // Presses are rising edges, for example false then true on consecutive ticks; holding a
        // button yields only one press.
        boolean firePressed = fireDown && !state.fireDown, markPressed = markDown && !state.markDown;
        state.fireDown = fireDown;
        state.markDown = markDown;
        // When the controller cannot act, armor mode keeps the guns out but drops targeting;
        // otherwise the guns are stowed.
        if (!enabled || !held(entity) || !ShoulderGuns.available(entity)) {
            if (SuitArmorModes.active(entity) && ShoulderGuns.available(entity)) {
                state.marks.clear();
                state.volley = List.of();
                publish(entity, state);
            } else stop(entity);
            return true;
        }
        // After a stop, nothing further happens until the guns have fully closed.
        if (state.closing) {
            if (openTimer(entity) != 0) return true;
            state.closing = false;
        }
        // Losing targeting clears both the marks and any queued volley.
        if (!targetingAvailable(entity)) {
            state.marks.clear();
            state.volley = List.of();
        }
        prune(entity, state);
        // Marking works in armor mode, or with the guns fully stowed.
        if (markPressed && (SuitArmorModes.active(entity) || (!ShoulderGuns.wants(entity) && openTimer(entity) == 0))
                && targetingAvailable(entity)) {
            // Ray hit with range 32.0, counting only living entities that ShoulderGuns accepts as
            // eligible.
            HitResult hit = Targeting.hit(entity, 32.0, candidate -> candidate instanceof LivingEntity living && ShoulderGuns.eligible(entity, living));
            if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target) {
                // Toggles the mark: an existing mark is removed, otherwise one is added below the
                // cap. For example, 2 marks with 2 rounds loaded adds nothing.
                if (!state.marks.remove(target.getUUID()) && state.marks.size() < Math.min(8, ShoulderGuns.count(chest))) {
                    state.marks.add(target.getUUID());
                    if (entity instanceof ServerPlayer player) PlayerUtil.playSound(player, player.getX(),
                            player.getEyeY(), player.getZ(), Identifier.parse("fenvilia:exosuit_target_lock"),
                            player.getSoundSource(), 1.0F, 1.0F);
                }
            }
        }
        // Fire press, ignored while reloading: an empty magazine stows, stowed guns extend and
        // queue the current marks, marks with no volley queue a volley, and with no marks a fully
        // open gun fires one manual shot gated by NEXT_SHOT.
        if (firePressed && !ShoulderGuns.reloading(chest)) {
            if (ShoulderGuns.count(chest) == 0) {
                stop(entity);
                ShoulderGuns.pending(chest);
            } else if (!ShoulderGuns.wants(entity)) {
                ShoulderGuns.pending(chest);
                entity.setData(EXTENDED.get(), true);
                state.volley = List.copyOf(state.marks);
            } else if (!state.marks.isEmpty() && state.volley.isEmpty()) {
                state.volley = List.copyOf(state.marks);
            } else if (state.volley.isEmpty() && openTimer(entity) >= 9) {
                ItemStack source = ShoulderGuns.module(chest);
                if (now >= source.getOrDefault(ShoulderGuns.NEXT_SHOT.get(), 0L) && ShoulderGuns.fire(entity, null)) {
                    ItemStack updated = ShoulderGuns.module(chest);
                    ItemStack changed = updated.copy();
                    // Sets the next allowed manual shot to 3 ticks from now.
                    changed.set(ShoulderGuns.NEXT_SHOT.get(), now + 3);
                    ShoulderGuns.replace(chest, updated, changed);
                }
            }
        }
        // The queued volley fires only once the guns are wanted and open 9 or more. The volley and
        // marks are cleared first so a break in the loop leaves nothing queued.
        if (ShoulderGuns.wants(entity) && openTimer(entity) >= 9 && !state.volley.isEmpty()) {
            List<UUID> shots = state.volley;
            state.volley = List.of();
            state.marks.clear();
            for (UUID shot : shots) {
                // Each shot re-checks holding, availability and extension, and stops the rest of
                // the volley if any of them fails.
                if (!held(entity) || !ShoulderGuns.available(entity) || !ShoulderGuns.wants(entity)) break;
                LivingEntity target = resolve(entity, shot);
                if (target != null && targetingAvailable(entity) && ShoulderGuns.eligible(entity, target)) ShoulderGuns.fire(entity, target);
            }
            // Re-reads the module because firing may have replaced it, then delays manual fire by
            // 3 ticks.
            ItemStack original = ShoulderGuns.module(chest);
            if (!original.isEmpty()) {
                ItemStack changed = original.copy();
                changed.set(ShoulderGuns.NEXT_SHOT.get(), now + 3);
                ShoulderGuns.replace(chest, original, changed);
            }
        }
        // Publishes the marks on every active pass so the attachment follows pruning, toggling and
        // firing.
        publish(entity, state);
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // When the ability ends, either stows or, in armor mode, clears targeting and keeps the
        // guns out.
        resetController(entity);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return SERIALIZER.get();
    }

    /**
     * Exposes the shared CODEC and a documentation description.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<ShoulderGunAbility> {
        @Override
        public MapCodec<ShoulderGunAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, ShoulderGunAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Always-on Mark II shoulder controller. Reads weapons/shoulder_fire_input/shoulder_mark_input and shoulder_open (9 ticks). Physical 8+64 ordinary bullets; native simultaneous volley, semi-auto manual fire and fully-stowed 40-tick topoff.");
        }
    }
}
