/*
 * Keeps an internal RF pool on the worn exosuit chestplate. The pool is filled at most once per
 * tick from an arc reactor, either embedded as a chest module or found through ArcReactor.worn,
 * and it can also be filled by outside energy handlers. It is spent by a per-tick base drain and
 * by ability payments. On the server, tick or tickUnits runs frame, which recharges the pool and
 * charges the base drain; pay then debits ability costs against that same per-tick Frame. Stored
 * RF and the per-tick counters are data components on the chestplate, while the weak FRAMES map
 * and the synced ONLINE attachment record whether the suit counts as powered.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.SerumEffects;
import net.threetag.palladium.entity.flight.EntityFlightHandler;

/**
 * The Exosuit's external and internal RF economy.
 */
public final class SuitEnergy {
    /** RF the chestplate accepts from outside sources per tick. */
    public static final int EXTERNAL_INPUT = 20_000;

    /**
     * Every item component below is registered here, and register(bus) attaches this register to
     * the mod bus; the holders only resolve after that.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * selectSource writes this onto each module on the server, so a module's current output
     * travels with the stack and is synchronized to clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> OUTPUT =
        COMPONENTS.registerComponentType("energy_output", builder -> builder
            .persistent(RfUnits.amount(1_000_000))
            .networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Internal RF held by the chestplate. Every read goes through stored, which clamps the value
     * into 0..capacity, so a value above a smaller capacity is never spent.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> STORED =
        COMPONENTS.registerComponentType("suit_energy", builder -> builder
            .persistent(RfUnits.amount(5_000_000))
            .networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * The tick of the last reactor recharge, stamped by extract. frame skips recharging while this
     * equals the current tick, which allows one reactor draw per tick per chest.
     */
    private static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> CHARGED =
        COMPONENTS.registerComponentType("suit_charge_tick", builder -> builder
            .persistent(Codec.LONG)
            .networkSynchronized(ByteBufCodecs.VAR_LONG));
    /**
     * Base units left over after the base drain turns whole 2000-unit blocks into RF; the leftover
     * is added to the next tick's units.
     */
    private static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> BASE_REMAINDER =
        COMPONENTS.registerComponentType("suit_base_remainder", builder -> builder
            .persistent(RfUnits.amount(19, 1_999))
            .networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * The tick whose base drain was already paid. It stops frame from charging twice in one tick,
     * even when a fresh Frame is built for that tick.
     */
    private static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> BASE_TICK =
        COMPONENTS.registerComponentType("suit_base_tick", builder -> builder
            .persistent(Codec.LONG)
            .networkSynchronized(ByteBufCodecs.VAR_LONG));
    /**
     * Together with EXTERNAL_USED, this is ChargingHandler's per-tick budget; a stamp from an
     * older tick resets the used count to zero.
     */
    private static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> EXTERNAL_TICK =
        COMPONENTS.registerComponentType("suit_external_tick", builder -> builder
            .persistent(Codec.LONG)
            .networkSynchronized(ByteBufCodecs.VAR_LONG));
    private static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> EXTERNAL_USED =
        COMPONENTS.registerComponentType("suit_external_used", builder -> builder
            .persistent(RfUnits.amount(200))
            .networkSynchronized(ByteBufCodecs.VAR_INT));
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * A synced flag that clients read through powered; sync only writes it when the value actually
     * changes.
     */
    private static final Supplier<AttachmentType<Boolean>> ONLINE =
        ATTACHMENTS.register("exosuit_powered", () -> AttachmentType
            .builder(() -> false)
            .sync(ByteBufCodecs.BOOL)
            .build());
    /**
     * Holds each entity's latest per-tick record. Keys are weak, so entities that are gone do not
     * keep their frames, and a server stop clears the map outright.
     */
    private static final Map<LivingEntity, Frame> FRAMES = new WeakHashMap<>();

    /**
     * Registers the chestplate's item energy capability as a ChargingHandler, so outside machines
     * can push RF into the suit but cannot pull it out.
     */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
        ATTACHMENTS.register(bus);
        bus.addListener((RegisterCapabilitiesEvent event) -> event.registerItem(
            Capabilities.Energy.ITEM,
            (stack, access) -> new ChargingHandler(access),
            AssemblyDefinitions.item("fenvilia:exosuit_chestplate")));
        SuitIcing.register(bus);
        EmpDefenses.register(bus);
        RepulsorAbility.register();

        IEventBus events = NeoForge.EVENT_BUS;
        // Leaving a level switches the suit off on the server, so the entity has to earn its
        // online state again through frame.
        events.addListener((EntityLeaveLevelEvent event) -> {
            Entity entity = event.getEntity();
            if (entity instanceof LivingEntity living && !living.level().isClientSide()) {
                deactivate(living);
            }
        });
        events.addListener((ServerStoppedEvent event) -> FRAMES.clear());
        // For example, raising the pulse from amplifier 0 to 1 triggers emp. Refreshing an
        // existing amplifier-2 pulse with a null source does not.
        events.addListener((MobEffectEvent.Added event) -> {
            MobEffectInstance effect = event.getEffectInstance();
            MobEffectInstance old = event.getOldEffectInstance();
            if (!event.getEntity().level().isClientSide()
                && effect.is(SerumEffects.ELECTROMAGNETIC_PULSE)
                && effect.getAmplifier() >= 1
                && (old == null || old.getAmplifier() < 1 || event.getEffectSource() != null)) {
                // A strong pulse hits the suit; plain refreshes of one only count when they have a source.
                emp(event.getEntity(), effect.getDuration());
            }
        });
    }

    /**
     * The returned stacks are copies, so edits to them only reach the chest once they are written
     * back through CONTAINER, as selectSource does.
     */
    private static List<ItemStack> modules(ItemStack chest) {
        return chest.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
            .allItemsCopyStream()
            .toList();
    }

    /**
     * Being in water or under an active EMP block disables the suit; a null entity never counts as
     * disabled.
     */
    public static boolean disabled(LivingEntity entity) {
        return entity != null && (entity.isInWater() || EmpDefenses.blocked(entity));
    }

    /**
     * Works like selectSource but returns null while the suit is iced or disabled; recharging and
     * limit use this gate.
     */
    private static Source select(LivingEntity entity) {
        return entity == null || SuitIcing.blocked(entity) || disabled(entity)
            ? null
            : selectSource(entity);
    }

    /**
     * Finds the reactor and the output limit. Exactly one module may have output above zero, and
     * the chest must support it. At most one arc reactor may sit among the modules. For example,
     * one module with output 500 plus a reactor at slot 2 gives limit 500 and reactorSlot 2. A
     * second positive-output module or a second reactor returns null.
     */
    private static Source selectSource(LivingEntity entity) {
        ItemStack chest = chest(entity);
        if (chest.isEmpty()) {
            return null;
        }

        List<ItemStack> modules = modules(chest);
        int limit = 0;
        int reactorSlot = -1;
        // Keep each module's stored output component in step with its current output.
        if (!entity.level().isClientSide()) {
            // The container is written back only when some module's OUTPUT changed, so the chest
            // component is not replaced on every call.
            boolean changed = false;
            for (ItemStack module : modules) {
                int revised = EnergySystems.output(module);
                if (revised > 0 && module.getOrDefault(OUTPUT, 0) != revised) {
                    module.set(OUTPUT, revised);
                    changed = true;
                }
            }
            if (changed) {
                chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(modules));
            }
        }
        for (int i = 0; i < modules.size(); i++) {
            ItemStack module = modules.get(i);
            int output = EnergySystems.output(module);
            if (output > 0) {
                if (limit != 0 || !EnergySystems.supports(chest, module)) {
                    return null;
                }
                limit = output;
            }
            if (ArcReactor.is(module)) {
                if (reactorSlot != -1) {
                    return null;
                }
                reactorSlot = i;
            }
        }
        if (limit == 0) {
            return null;
        }

        // With no embedded reactor, the worn reactor is used instead. Either way, the selected
        // stack must be a single arc reactor item.
        ItemStack selected = reactorSlot >= 0 ? modules.get(reactorSlot) : ArcReactor.worn(entity);
        return ArcReactor.is(selected) && selected.getCount() == 1
            ? new Source(chest, modules, reactorSlot, selected, limit)
            : null;
    }

    public static int capacity(ItemStack chest) {
        return CapacityModules.capacity(CapacityModules.installed(chest));
    }

    private static int stored(ItemStack chest) {
        return Math.clamp(chest.getOrDefault(STORED, 0), 0, capacity(chest));
    }

    /**
     * Returns EMPTY for a null or dead entity, one being fitted or changing at a dressing station,
     * a chest that SuitParts.operating rejects, or a damageable chest at full damage.
     */
    private static ItemStack chest(LivingEntity entity) {
        if (entity == null || !entity.isAlive()
            || SuitWear.fitting(entity)
            || DressingStation.transition(entity)) {
            return ItemStack.EMPTY;
        }
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        return SuitParts.operating(chest, 1)
            && (!chest.isDamageableItem() || chest.getDamageValue() < chest.getMaxDamage())
            ? chest
            : ItemStack.EMPTY;
    }

    /**
     * Adds the icing and disabled checks on top of chest; everything in the active economy goes
     * through this.
     */
    private static ItemStack operatingChest(LivingEntity entity) {
        // Icing or disabling shuts down the suit's active economy.
        return entity == null || SuitIcing.blocked(entity) || disabled(entity)
            ? ItemStack.EMPTY
            : chest(entity);
    }

    /**
     * The attachment is only written when the value differs from the current one.
     */
    private static void sync(LivingEntity entity, boolean powered) {
        if (entity.getData(ONLINE) != powered) {
            entity.setData(ONLINE, powered);
        }
    }

    /**
     * Clearing frame.online makes powered fail on the server until a later frame turns the suit on
     * again.
     */
    public static void deactivate(LivingEntity entity) {
        Frame frame = FRAMES.get(entity);
        if (frame != null) {
            frame.online = false;
        }
        sync(entity, false);
    }

    /**
     * On the client, the synced flag plus an operating chest is enough. The server also requires
     * the latest Frame to be online and bound to the very same chest stack object.
     */
    public static boolean powered(LivingEntity entity) {
        if (entity == null || !entity.getData(ONLINE)) {
            return false;
        }
        ItemStack chest = operatingChest(entity);
        if (chest.isEmpty()) {
            return false;
        }
        if (entity.level().isClientSide()) {
            return true;
        }
        Frame frame = FRAMES.get(entity);
        return frame != null && frame.online && frame.chest == chest;
    }

    /**
     * Uses selectSource, so it still reports while the suit is iced or disabled. For example, 2500
     * of 10000 RF rounds to 25.
     */
    public static int reactorPercent(LivingEntity entity) {
        Source source = entity == null ? null : selectSource(entity);
        if (source == null) {
            return 0;
        }
        EnergyHandler energy = ItemAccess.forStack(source.reactor).getCapability(Capabilities.Energy.ITEM);
        return energy == null || energy.getCapacityAsLong() <= 0
            ? 0
            : Math.clamp(Math.round(energy.getAmountAsLong() * 100.0 / energy.getCapacityAsLong()), 0, 100);
    }

    public static int limit(LivingEntity entity) {
        Source source = select(entity);
        return source == null ? 0 : source.limit;
    }

    /**
     * For example, if tick 100's frame spent 300, then during tick 101 this returns 300 before the
     * new frame exists. After the new frame exists, it returns that frame's previousSpent, which
     * is also 300.
     */
    public static int usage(LivingEntity entity) {
        Frame frame = FRAMES.get(entity);
        return frame == null ? 0 : (frame.tick < ArcReactor.now() ? frame.spent : frame.previousSpent);
    }

    /**
     * Counts only spending recorded in the current tick's Frame; any older frame reads as 0.
     */
    public static int spent(LivingEntity entity) {
        Frame frame = FRAMES.get(entity);
        return frame == null || frame.tick != ArcReactor.now() ? 0 : frame.spent;
    }

    /**
     * If no pulse effect is active, the EMP lasts 200 ticks.
     */
    public static void emp(LivingEntity entity) {
        MobEffectInstance effect = entity.getEffect(SerumEffects.ELECTROMAGNETIC_PULSE);
        emp(entity, effect == null ? 200 : effect.getDuration());
    }

    /**
     * Applies the hit to the defenses first. It then removes a tier-based percentage of the
     * chest's stored RF and of the reactor's energy, and finally shuts the suit down.
     */
    public static void emp(LivingEntity entity, int duration) {
        EmpDefenses.hit(entity, duration);

        ItemStack chest = chest(entity);
        if (!chest.isEmpty()) {
            int stored = stored(chest);
            int loss = RfUnits.percentageLoss(stored,
                EmpDefenses.lossPercent(EmpDefenses.tier(chest)));
            chest.set(STORED, stored - loss);
        }

        // selectSource is used rather than select, so the reactor is drained even though the hit
        // has just disabled the suit.
        Source source = selectSource(entity);
        if (source != null) {
            ItemAccess access = ItemAccess.forStack(source.reactor);
            EnergyHandler energy = access.getCapability(Capabilities.Energy.ITEM);
            if (energy != null) {
                int amount = RfUnits.percentageLoss(energy.getAmountAsLong(),
                    EmpDefenses.lossPercent(EmpDefenses.tier(entity.getItemBySlot(EquipmentSlot.CHEST))));
                if (amount > 0) {
                    // Drain the reactor without recharging the suit.
                    extract(entity, source, amount, false);
                }
            }
        }

        // A tier-5 chest stays online, as long as stored RF is still above zero after the loss.
        boolean resistant = EmpDefenses.tier(entity.getItemBySlot(EquipmentSlot.CHEST)) == 5;
        if (resistant && storage(entity).energy() > 0) {
            return;
        }

        deactivate(entity);
        // Powered flight cannot continue without power, so it is forced to stop.
        EntityFlightHandler flight = EntityFlightHandler.get(entity);
        if (flight.getFlightType() instanceof PoweredFlightType) {
            flight.forceStopFlight();
        }
    }

    /**
     * Returns the base units of the first enabled suit power ability, or -1 if none is enabled.
     */
    private static int controller(LivingEntity entity) {
        // The one-element array lets the lambda hand back its result; anyMatch stops at the first
        // enabled ability.
        int[] base = {-1};
        AbilityLookup.anyMatch(entity, SuitPowerAbility.class, candidate -> {
            if (!candidate.isEnabled()) {
                return false;
            }
            base[0] = candidate.getAbility().baseUnits();
            return true;
        });
        return base[0];
    }

    /**
     * The base is scaled by 20 into units. For example, base 150 gives 3000 units per tick.
     */
    public static void tick(LivingEntity entity, int base) {
        tickUnits(entity, base * 20);
    }

    public static void tickUnits(LivingEntity entity, int units) {
        if (entity.level().isClientSide()) {
            return;
        }
        frame(entity, units);
    }

    /**
     * Builds at most one Frame per tick. It recharges from the reactor, charges the base drain,
     * and sets the online state.
     */
    private static Frame frame(LivingEntity entity, int base) {
        long now = ArcReactor.now();
        Frame previous = FRAMES.get(entity);
        ItemStack chest = operatingChest(entity);
        // A second call in the same tick charges nothing more, but losing or swapping the chest
        // stack mid-tick still cuts power.
        if (previous != null && previous.tick == now) {
            if (previous.online && (chest.isEmpty() || previous.chest != chest)) {
                previous.online = false;
                sync(entity, false);
            }
            return previous;
        }

        // The previous frame's spent is carried over as previousSpent for usage.
        Frame frame = new Frame(now, chest, previous == null ? 0 : previous.spent);
        FRAMES.put(entity, frame);
        // A negative base or no operating chest leaves the new frame offline, without recharging
        // or draining.
        if (base < 0 || chest.isEmpty()) {
            sync(entity, false);
            return frame;
        }

        // Recharge from the reactor at most once per tick, limited by its output.
        CapacityModules.clamp(chest);
        // room is computed after CapacityModules.clamp, so it reflects the clamped capacity.
        Source source = select(entity);
        int room = capacity(chest) - stored(chest);
        if (source != null && room > 0
            && chest.getOrDefault(CHARGED, Long.MIN_VALUE) != now) {
            ItemAccess reactor = ItemAccess.forStack(source.reactor);
            EnergyHandler energy = reactor.getCapability(Capabilities.Energy.ITEM);
            // For example, room 4000, limit 1000 and 600 RF in the reactor draws 600.
            int amount = energy == null
                ? 0
                : (int) Math.min(Math.min(room, source.limit), energy.getAmountAsLong());
            if (amount > 0) {
                extract(entity, source, amount, true);
            }
        }

        int available = stored(chest);
        boolean completed = chest.getOrDefault(BASE_TICK, Long.MIN_VALUE) == now;
        // With 3000 units and no remainder, 100 RF is due and 1000 units carry over. The next tick
        // then has 4000 units, so 200 RF is due and nothing carries over, averaging 150 RF per
        // tick.
        int units = base + chest.getOrDefault(BASE_REMAINDER, 0);
        // The base drain is paid as 100 RF per full 2000 units; the rest carries over.
        int due = completed ? 0 : units / 2000 * 100;
        // If the drain cannot be paid in full, or a positive base finds an empty pool, the suit
        // goes offline without charging anything or moving the remainder.
        if (due > available || (base > 0 && available <= 0)) {
            sync(entity, false);
            return frame;
        }

        if (!completed) {
            if (due > 0) {
                chest.set(STORED, available - due);
            }
            chest.set(BASE_REMAINDER, units % 2000);
            chest.set(BASE_TICK, now);
        }
        frame.spent = due;
        frame.online = true;
        sync(entity, true);
        return frame;
    }

    /**
     * Spends internal RF for an active suit ability; returns false if the suit cannot pay.
     */
    public static boolean pay(LivingEntity entity, int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Negative Exosuit RF cost");
        }
        if (entity == null || entity.level().isClientSide()) {
            return false;
        }

        // Without an enabled suit power ability, nothing can be paid.
        int base = controller(entity);
        if (base < 0) {
            return false;
        }
        // Running frame first means a payment in a new tick always follows that tick's recharge
        // and base drain.
        Frame frame = frame(entity, base);
        ItemStack chest = operatingChest(entity);
        // frame.chest is compared by identity, so a chest swapped since the frame was built
        // rejects the payment.
        if (!frame.online || chest.isEmpty() || frame.chest != chest
            || amount > stored(chest)) {
            return false;
        }
        if (amount > 0) {
            chest.set(STORED, stored(chest) - amount);
        }
        // The running total feeds spent and, one tick later, usage.
        frame.spent += amount;
        return true;
    }

    /**
     * Takes amount from the reactor and writes the chest back inside one transaction. Returns
     * false and leaves both unchanged whenever the reactor cannot give the full amount or the
     * selection no longer matches.
     */
    private static boolean extract(LivingEntity entity, Source source, int amount, boolean recharge) {
        // The source must still match what selectSource picks now, compared by stack identity and
        // reactor slot.
        if (!source.same(selectSource(entity))) {
            return false;
        }
        // Closing the transaction without commit discards the reactor extraction and the chest
        // exchange together.
        try (var tx = Transaction.openRoot()) {
            ItemAccess reactor = ItemAccess.forStack(source.reactor);
            EnergyHandler energy = reactor.getCapability(Capabilities.Energy.ITEM);
            if (energy == null || energy.extract(amount, tx) != amount) {
                return false;
            }
            ItemAccess parent = ItemAccess.forStack(source.chest);
            ItemResource resource = parent.getResource();
            // An embedded reactor's updated stack goes back into its module slot, so the reactor
            // and the chest change in one exchange.
            if (source.embedded()) {
                ArrayList<ItemStack> modules = new ArrayList<>(source.modules);
                modules.set(source.reactorSlot, reactor.getResource().toStack());
                resource = resource.with(DataComponents.CONTAINER, ItemContainerContents.fromItems(modules));
            }
            // For an EMP drain, recharge is false, so the removed energy is not added to the
            // chest.
            if (recharge) {
                resource = resource.with(STORED.get(), stored(source.chest) + amount)
                    .with(CHARGED.get(), ArcReactor.now());
            }
            // The selection is checked again before the exchange, and any mismatch aborts both
            // halves.
            if (!source.same(selectSource(entity)) || parent.exchange(resource, 1, tx) != 1) {
                return false;
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Wraps a chestplate access as an energy handler that only gives RF out. Accesses holding
     * anything other than exactly one exosuit chestplate are treated as an empty stack.
     */
    public static EnergyHandler electrokinesisDrain(ItemAccess access) {
        return new EnergyHandler() {
            private ItemStack current() {
                ItemStack stack = access.getResource().toStack();
                return access.getAmount() == 1
                    && stack.is(AssemblyDefinitions.item("fenvilia:exosuit_chestplate"))
                    ? stack
                    : ItemStack.EMPTY;
            }

            @Override public long getAmountAsLong() { return stored(current()); }
            @Override public long getCapacityAsLong() { return capacity(current()); }

            @Override
            public int insert(int amount, TransactionContext transaction) {
                if (amount < 0) {
                    throw new IllegalArgumentException("Negative RF");
                }
                // Drain only; this handler never accepts energy.
                return 0;
            }

            @Override
            public int extract(int amount, TransactionContext transaction) {
                if (amount < 0) {
                    throw new IllegalArgumentException("Negative RF");
                }
                ItemStack chest = current();
                int available = stored(chest);
                int taken = Math.min(amount, available);
                if (taken <= 0) {
                    return 0;
                }
                // For example, asking for 5000 with 3000 stored takes 3000 and writes 0.
                return access.exchange(access.getResource().with(STORED.get(), available - taken), 1, transaction) == 1
                    ? taken
                    : 0;
            }
        };
    }

    /**
     * Reads the chest slot directly, without the operating checks, so a suit that is off still
     * reports its stored RF.
     */
    public static Storage storage(LivingEntity entity) {
        if (entity == null) {
            return new Storage(0, 0);
        }
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        return new Storage(stored(chest), capacity(chest));
    }

    /**
     * The per-tick state of one entity's suit economy, kept in FRAMES.
     */
    private static final class Frame {
        final long tick;
        /**
         * The chest stack seen when the frame was built; powered and pay compare against it by
         * identity.
         */
        final ItemStack chest;
        /**
         * What the prior frame had spent, which usage reports once the current tick has its own
         * frame.
         */
        final int previousSpent;
        int spent;
        boolean online;

        Frame(long tick, ItemStack chest, int previousSpent) {
            this.tick = tick;
            this.chest = chest;
            this.previousSpent = previousSpent;
        }
    }

    /**
     * A snapshot of the chest, its module copies, the reactor slot (-1 when worn) and the output
     * limit chosen by selectSource.
     */
    private record Source(ItemStack chest, List<ItemStack> modules, int reactorSlot,
                          ItemStack reactor, int limit) {
        boolean embedded() {
            return reactorSlot >= 0;
        }

        /**
         * Chests are compared by identity. An embedded reactor is matched by slot, and a worn one
         * by stack identity.
         */
        boolean same(Source other) {
            return other != null
                && chest == other.chest
                && embedded() == other.embedded()
                && (embedded()
                ? reactorSlot == other.reactorSlot
                : reactor == other.reactor);
        }
    }

    /**
     * Accepts outside RF up to {@link #EXTERNAL_INPUT} per tick and never gives energy out.
     */
    public static final class ChargingHandler implements EnergyHandler {
        private final ItemAccess access;

        public ChargingHandler(ItemAccess access) {
            this.access = access;
        }

        /**
         * Any count other than one reads as an empty stack.
         */
        private ItemStack current() {
            return access.getAmount() == 1 ? access.getResource().toStack() : ItemStack.EMPTY;
        }

        @Override public long getAmountAsLong() { return stored(current()); }
        @Override public long getCapacityAsLong() { return capacity(current()); }

        @Override
        public int insert(int amount, TransactionContext transaction) {
            if (amount < 0) {
                throw new IllegalArgumentException("Negative RF");
            }
            ItemStack chest = current();
            int maximum = capacity(chest);
            if (maximum == 0) {
                return 0;
            }
            long now = ArcReactor.now();
            // A stamp from an earlier tick means nothing has been used yet this tick.
            int used = chest.getOrDefault(EXTERNAL_TICK, Long.MIN_VALUE) == now
                ? chest.getOrDefault(EXTERNAL_USED, 0)
                : 0;
            // For example, with 15000 already used this tick, a 10000 offer is cut to 5000, or
            // less if the remaining capacity is smaller.
            int accepted = Math.min(amount, Math.min(
                EXTERNAL_INPUT - used,
                maximum - stored(chest)));
            if (accepted <= 0) {
                return 0;
            }

            // Stored RF, the tick stamp and the used count are replaced together, so the per-tick
            // limit survives with the stack.
            ItemResource resource = access.getResource()
                .with(STORED.get(), stored(chest) + accepted)
                .with(EXTERNAL_TICK.get(), now)
                .with(EXTERNAL_USED.get(), used + accepted);
            return access.exchange(resource, 1, transaction) == 1 ? accepted : 0;
        }

        @Override
        public int extract(int amount, TransactionContext transaction) {
            if (amount < 0) {
                throw new IllegalArgumentException("Negative RF");
            }
            return 0;
        }
    }

    /**
     * Stored RF and capacity as reported by storage.
     */
    public record Storage(int energy, int capacity) {
    }

    private SuitEnergy() {
    }
}
