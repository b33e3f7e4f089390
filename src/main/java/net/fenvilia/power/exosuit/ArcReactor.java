/*
 * Keeps an arc reactor's charge on its item stack in two data components: a State holding energy,
 * stored fuel and the game tick it was last settled, and a Spec holding capacity, charge rate and
 * fuel value. Energy is never ticked continuously. settle, and the energy capability Handler, call
 * advance, which credits elapsed ticks times the rate, limited by capacity and stored fuel. When
 * stored fuel runs short, advance burns a palladium nugget queued in the stack's container
 * component. Permanent-core specs skip fuel and charge only while one vibranium-tagged item sits
 * in that container. register wires the components, the capability, a shift-right-click menu and a
 * player tick that settles held and worn reactors every 10 ticks.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.hand.HandContext;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Arc reactor energy stored in item data components.
 * Energy is settled lazily from elapsed game time whenever the stack is accessed or ticked.
 */
public final class ArcReactor {
    /**
     * Pairs the advanced state with the container contents left after any nugget was burned, so
     * callers write both components back together.
     */
    public record Snapshot(State state, ItemContainerContents input) {}
    /**
     * Energy and fuel are in RF units, and fuel is RF still waiting to become energy; a tick of -1
     * means never settled, so the first advance credits no elapsed time.
     */
    public record State(int energy, int fuel, long tick) {
        /**
         * Returned by read whenever a stack carries no reactor data component.
         */
        public static final State EMPTY = new State(0, 0, -1L);
        /**
         * Decoding passes energy and fuel through RfUnits.decode using the optional rf_scale field
         * (default 1), while encoding always writes RfUnits.SCALE; negative energy or fuel fails
         * to decode.
         */
        public static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("energy").forGetter(State::energy),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("fuel").forGetter(State::fuel),
                Codec.LONG.fieldOf("tick").forGetter(State::tick),
                RfUnits.VERSION.optionalFieldOf("rf_scale", 1).forGetter(v -> RfUnits.SCALE)
        ).apply(i, (energy, fuel, tick, version) ->
                new State(RfUnits.decode(energy, version), RfUnits.decode(fuel, version), tick)));

        /** Advances using the Mark I spec. */
        public State advance(long now) {
            return advance(now, MARK_I);
        }

        /**
         * Example with Mark I (capacity 12,000,000, rate 600, ceilingTicks 20,000):
         * State(11,999,000, 5,000, 100) advanced to 110 gives elapsed 10 and regenerated
         * min(min(1,000, 5,000), 6,000) = 1,000, so State(12,000,000, 4,000, 110); the tick moves
         * to now even when nothing regenerates.
         */
        public State advance(long now, Spec spec) {
            // Energy above capacity is trimmed before charging, so the result never exceeds
            // capacity.
            int current = Math.min(energy, spec.capacity());
            // Clamping elapsed time to the ticks needed to fill the tank keeps the multiplication in range.
            long ceilingTicks = ((long) spec.capacity() + spec.rate() - 1L) / spec.rate();
            // A game time earlier than the stored tick clamps to zero elapsed instead of draining
            // energy.
            long elapsed = tick < 0L ? 0L : Math.clamp(now - tick, 0L, ceilingTicks);
            // The int cast holds because the result is bounded by capacity minus current, which
            // fits in an int.
            int regenerated = (int) Math.min(Math.min((long) spec.capacity() - current, fuel),
                    elapsed * spec.rate());
            return new State(current + regenerated, fuel - regenerated, now);
        }
    }

    /** Per-item reactor parameters: capacity, charge rate, fuel value and whether a permanent core is used. */
    public record Spec(int capacity, int rate, int fuelValue, boolean permanentCore) {
        /**
         * Specs built with three values never use the permanent-core path.
         */
        public Spec(int capacity, int rate, int fuelValue) { this(capacity, rate, fuelValue, false); }
        /**
         * Capacity and fuel_value must be at least 1 and rate between 1 and 10,000,000; a positive
         * rate matters because every ceilingTicks computation divides by it.
         */
        public static final Codec<Spec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("capacity").forGetter(Spec::capacity),
                Codec.intRange(1, 10_000_000).fieldOf("rate").forGetter(Spec::rate),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("fuel_value").forGetter(Spec::fuelValue),
                Codec.BOOL.optionalFieldOf("permanent_core", false).forGetter(Spec::permanentCore),
                RfUnits.VERSION.optionalFieldOf("rf_scale", 1).forGetter(v -> RfUnits.SCALE)
        ).apply(i, (capacity, rate, fuel, permanent, version) ->
                new Spec(RfUnits.decode(capacity, version), RfUnits.decode(rate, version),
                        RfUnits.decode(fuel, version), permanent)));
    }

    /** Reads the stack's spec, replacing a legacy per-item rate with the current one. */
    public static Spec spec(ItemStack stack) {
        Spec current = stack.getOrDefault(SPEC.get(), MARK_I);
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Old per-item rates, in the units RfUnits.of converts; 0 marks items that have no legacy
        // rate.
        int legacyLoad = switch (id) {
            case "fenvilia:arc_reactor_i" -> 40;
            case "fenvilia:arc_reactor_ii" -> 200;
            case "fenvilia:arc_reactor_iii" -> 240;
            case "fenvilia:arc_reactor_iv" -> 1600;
            default -> 0;
        };
        // Replacement rates for the same four items; any other item keeps its stored rate.
        int upgradedLoad = switch (id) {
            case "fenvilia:arc_reactor_i" -> 6;
            case "fenvilia:arc_reactor_ii" -> 14;
            case "fenvilia:arc_reactor_iii" -> 18;
            case "fenvilia:arc_reactor_iv" -> 22;
            default -> current.rate();
        };
        // Stacks still carrying the legacy rate for their item are upgraded; any other rate is kept.
        return legacyLoad > 0 && current.rate() == RfUnits.of(legacyLoad)
                ? new Spec(current.capacity(), RfUnits.of(upgradedLoad),
                        current.fuelValue(), current.permanentCore())
                : current;
    }

    public static final int CAPACITY = 12_000_000;
    public static final int RATE = 600;
    public static final int FUEL_VALUE = 10_000_000;
    public static final Identifier ITEM = Identifier.parse("fenvilia:arc_reactor_i");
    public static final Spec MARK_I = new Spec(CAPACITY, RATE, FUEL_VALUE);
    /**
     * RATE * 7 / 3 is 1,400 RF per tick.
     */
    public static final Spec MARK_II = new Spec(60_000_000, RATE * 7 / 3, 15_000_000);
    /**
     * RATE * 11 / 3 is 2,200 RF per tick; the permanent-core branch of advance never reads
     * fuelValue.
     */
    public static final Spec MARK_IV = new Spec(400_000_000, RATE * 11 / 3, 100, true);
    /**
     * Must be registered on the mod bus through register before DATA or SPEC can be resolved with
     * get().
     */
    private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * The same codec serves disk and network, so synced values also go through RfUnits decoding.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<State>> DATA = COMPONENTS.registerComponentType("reactor", b -> b.persistent(State.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(State.CODEC)));
    /**
     * The presence of this component, not the item type, is what is() treats as a reactor.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Spec>> SPEC = COMPONENTS.registerComponentType("reactor_spec", b -> b.persistent(Spec.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(Spec.CODEC)));

    public static boolean is(ItemStack stack) { return !stack.isEmpty() && stack.has(SPEC.get()); }
    public static State read(ItemStack stack) { return stack.getOrDefault(DATA.get(), State.EMPTY); }
    /**
     * Overworld game time is the shared clock for every settle; it returns 0 when no server is
     * available.
     */
    public static long now() { MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); return server == null ? 0L : server.overworld().getGameTime(); }
    /**
     * Returns a copy of the first queued item, or an empty stack when nothing is queued.
     */
    public static ItemStack pending(ItemStack stack) { return stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyOne(); }
    /** Advances the state to now, burning queued palladium nuggets one at a time while there is room left. */
    public static Snapshot advance(State current, ItemContainerContents fuel, long now) {
        return advance(current, fuel, now, MARK_I);
    }
    /**
     * Example with Mark I: State(0, 0, 100), one nugget queued, now 110; State.advance yields 0
     * because there is no fuel, available is 6,000, so charged is 6,000; the nugget adds 6,000
     * energy and leaves 9,994,000 fuel, is removed from the container, and the loop stops.
     */
    public static Snapshot advance(State current, ItemContainerContents fuel, long now, Spec spec) {
        // A permanent core charges only while a vibranium core is loaded and never burns palladium fuel.
        if (spec.permanentCore()) {
            // The permanent path repeats State.advance's clamp and elapsed rules but ignores fuel,
            // so the returned fuel is always 0 and the container is returned unchanged.
            int energy = Math.min(current.energy(), spec.capacity());
            long ceilingTicks = ((long) spec.capacity() + spec.rate() - 1L) / spec.rate();
            long elapsed = current.tick() < 0L ? 0L : Math.clamp(now - current.tick(), 0L, ceilingTicks);
            int charged = vibraniumCore(fuel.copyOne()) ? (int) Math.min((long) spec.capacity() - energy, elapsed * spec.rate()) : 0;
            return new Snapshot(new State(energy + charged, 0, now), fuel);
        }
        // Energy is clamped here so available below is measured from the same base that
        // State.advance uses.
        State clamped = new State(Math.min(current.energy(), spec.capacity()), current.fuel(), current.tick());
        State result = clamped.advance(now, spec);
        long ceilingTicks = ((long) spec.capacity() + spec.rate() - 1L) / spec.rate();
        long elapsed = current.tick() < 0L ? 0L : Math.clamp(now - current.tick(), 0L, ceilingTicks);
        // What elapsed time could have added if fuel were unlimited.
        int available = (int) Math.min(Math.max(0L, (long) spec.capacity() - clamped.energy()), elapsed * spec.rate());
        // The shortfall caused by stored fuel running out; it is positive only when fuel was the
        // limit, so result.fuel() is 0 whenever the loop runs.
        int charged = available - (result.energy() - clamped.energy());
        ItemStack fuelStack = fuel.copyOne();
        // Each pass burns one queued nugget to cover the shortfall; several pass only when a whole
        // nugget's value was used up and shortfall remains.
        while (charged > 0 && fuelStack.is(AssemblyDefinitions.item("fenvilia:palladium_nugget"))) {
            int added = Math.min(charged, spec.fuelValue());
            // The new fuel is the nugget's leftover; since stored fuel was already 0, nothing is
            // overwritten.
            result = new State(result.energy() + added, spec.fuelValue() - added, now);
            fuelStack.shrink(1);
            // The container is rebuilt from the shrunk copy, becoming empty once the last nugget
            // is gone.
            fuel = fuelStack.isEmpty() ? ItemContainerContents.EMPTY : ItemContainerContents.fromItems(List.of(fuelStack));
            charged -= added;
            // Leftover fuel means the shortfall is covered, so no more nuggets are burned.
            if (result.fuel() > 0) break;
        }
        return new Snapshot(result, fuel);
    }
    /**
     * Writes the advanced state back to the stack; non-reactor and empty stacks are ignored.
     */
    public static void settle(ItemStack stack, long now) {
        if (!is(stack)) return;
        State old = read(stack);
        // Stored energy above the spec's capacity is trimmed and saved even when the early return
        // below is then taken.
        if (old.energy() > spec(stack).capacity()) stack.set(DATA.get(), old = new State(spec(stack).capacity(), old.fuel(), old.tick()));
        // A full tank, or one with no fuel left and nothing queued, has nothing to advance.
        if (old.energy() == spec(stack).capacity() || (old.fuel() == 0 && pending(stack).isEmpty())) return;
        // The real container contents are passed, not the pending copy, so advance can shrink the
        // queued stack.
        Snapshot result = advance(old, stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY), now, spec(stack));
        // Both components are written so a burned nugget and the energy it produced are saved
        // together.
        stack.set(DATA.get(), result.state());
        stack.set(DataComponents.CONTAINER, result.input());
    }
    /**
     * Exactly one item carrying the c:ingots/vibranium tag counts as a core.
     */
    public static boolean vibraniumCore(ItemStack core) { return core.getCount() == 1 && core.is(TagKey.create(Registries.ITEM, Identifier.parse("c:ingots/vibranium"))); }
    public static boolean acceptsFuel(ItemStack reactor, ItemStack input) {
        // Permanent specs check a one-item copy so a larger stack's type still qualifies, while
        // fuel specs accept palladium nuggets of any count.
        return spec(reactor).permanentCore() ? vibraniumCore(input.copyWithCount(1)) : input.is(AssemblyDefinitions.item("fenvilia:palladium_nugget"));
    }
    /**
      Replaces the queued fuel or core with a single compatible item, or clears it when the input is empty.
     */
    public static void setFuel(ItemStack reactor, ItemStack input, long now) {
        // One compatible item replaces the current one; otherwise the insertion fails before the stack is touched.
        if (!is(reactor) || (!input.isEmpty() && (!acceptsFuel(reactor, input) || input.getCount() > 1))) throw new IllegalArgumentException("Insert one compatible reactor core or fuel item at a time");
        // Settling first credits energy earned under the old fuel or core before it is replaced.
        settle(reactor, now);
        State current = read(reactor);
        // Copying keeps the caller's stack separate from the one stored in the reactor.
        reactor.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(input.copy())));
        // Resetting the tick to now means time before the swap is never credited to the new item;
        // energy and stored fuel are kept.
        reactor.set(DATA.get(), new State(current.energy(), current.fuel(), now));
    }

    // Finds the first reactor in the wearer's Curios chest slots.
    public static ItemStack worn(LivingEntity entity) {
        // Checks only the Curios "chest" slot type and yields EMPTY when there is no Curios
        // inventory, no chest slots or no reactor.
        return CuriosApi.getCuriosInventory(entity).flatMap(h -> h.getStacksHandler("chest")).map(h -> {
            for (int i = 0; i < h.getStacks().getSlots(); i++) if (is(h.getStacks().getStackInSlot(i))) return h.getStacks().getStackInSlot(i);
            return ItemStack.EMPTY;
        }).orElse(ItemStack.EMPTY);
    }
    public static boolean usable(Player player) {
        // A player can use a reactor only while alive, not blocked by StasisControl and not under
        // the FROZEN effect.
        return player.isAlive() && !StasisControl.itemsBlocked(player) && !player.hasEffect(SerumEffects.FROZEN);
    }

    public static void open(ServerPlayer player, int source) {
        // source is an inventory slot index and is re-checked because the slot may no longer hold
        // a reactor.
        if (!usable(player) || !is(player.getInventory().getItem(source))) return;
        // Settling first lets the menu open on current energy.
        settle(player.getInventory().getItem(source), now());
        // The slot index is written to the open buffer so the client-side menu can locate the same
        // stack.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new ReactorMenu(id, inv, source),
                player.getInventory().getItem(source).getHoverName()), b -> b.writeVarInt(source));
    }

    /**
     * Expects the mod event bus; it also registers the other exosuit systems that depend on
     * reactor energy.
     */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
        SuitEnergy.register(bus);
        PoweredFlightType.register(bus);
        Flamethrowers.register(bus);
        MissileSystems.register(bus);
        ReactorMenu.register(bus);
        // Each capability query builds a fresh Handler over the item access, so no energy state
        // lives in the handler.
        bus.addListener((RegisterCapabilitiesEvent e) -> e.registerItem(Capabilities.Energy.ITEM,
                (s, a) -> new Handler(a),
                AssemblyDefinitions.item("fenvilia:arc_reactor_i"), AssemblyDefinitions.item("fenvilia:arc_reactor_ii"),
                AssemblyDefinitions.item("fenvilia:arc_reactor_iii"), AssemblyDefinitions.item("fenvilia:arc_reactor_iv")));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) -> {
            // Shift-right-click is cancelled with SUCCESS on both sides so normal item use never
            // runs, but only the server opens the menu.
            if (e.getEntity().isShiftKeyDown() && is(e.getItemStack()) && usable(e.getEntity())) {
                if (e.getEntity() instanceof ServerPlayer player)
                    open(player, HandContext.inventorySlot(player, e.getHand()));
                e.setCancellationResult(InteractionResult.SUCCESS);
                e.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Settles every 10 ticks rather than every tick, which is enough because advance
            // credits all elapsed time at once.
            if (e.getEntity() instanceof ServerPlayer player && player.tickCount % 10 == 0) {
                long now = now();
                settle(player.getMainHandItem(), now);
                // The offhand is skipped when it is the same stack object as the main hand, so
                // that stack is settled only once per pass.
                if (player.getOffhandItem() != player.getMainHandItem()) settle(player.getOffhandItem(), now);
                // When nothing is worn, worn returns EMPTY and settle ignores it.
                settle(worn(player), now);
            }
        });
    }

    private ArcReactor() {}

    /**
     * EnergyHandler view whose reads advance to now() without writing; only a successful insert or
     * extract writes the advanced state back through access.exchange.
     */
    public static final class Handler implements EnergyHandler {
        private final ItemAccess access;
        public Handler(ItemAccess access) { this.access = access; }
        private Spec spec() { return ArcReactor.spec(access.getResource().toStack()); }
        /**
         * Recomputed on every call from the live resource and now(), so the reported amount
         * already includes energy earned since the last settle.
         */
        private Snapshot current() { return advance(access.getResource().getOrDefault(DATA.get(), State.EMPTY),
                access.getResource().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY), now(), spec()); }
        /**
         * Only a single-item stack carrying a spec exposes energy; anything else reports 0 and
         * accepts or gives nothing.
         */
        private boolean valid() { return access.getAmount() == 1 && access.getResource().has(SPEC.get()); }
        @Override public long getAmountAsLong() { return valid() ? current().state().energy() : 0; }
        @Override public long getCapacityAsLong() { return valid() ? spec().capacity() : 0; }
        @Override public int insert(int amount, TransactionContext tx) {
            if (amount < 0) throw new IllegalArgumentException("Negative RF");
            if (!valid()) return 0;
            Snapshot snapshot = current(); State state = snapshot.state();
            // Capacity minus energy is never negative because advance clamps energy; for example,
            // 11,999,500 stored of 12,000,000 with 1,000 offered accepts 500.
            int accepted = Math.min(amount, spec().capacity() - state.energy());
            // Saves the advanced state plus the accepted amount, along with the post-burn
            // container, and reports the amount only if exactly one item is exchanged within the
            // transaction.
            return accepted > 0 && access.exchange(access.getResource().with(DATA.get(), new State(state.energy() + accepted, state.fuel(), state.tick())).with(DataComponents.CONTAINER, snapshot.input()), 1, tx) == 1 ? accepted : 0;
        }
        @Override public int extract(int amount, TransactionContext tx) {
            if (amount < 0) throw new IllegalArgumentException("Negative RF");
            if (!valid()) return 0;
            Snapshot snapshot = current(); State state = snapshot.state();
            // Taking is limited by stored energy; like insert, it also saves any energy and burned
            // fuel that advancing to now produced.
            int taken = Math.min(amount, state.energy());
            return taken > 0 && access.exchange(access.getResource().with(DATA.get(), new State(state.energy() - taken, state.fuel(), state.tick())).with(DataComponents.CONTAINER, snapshot.input()), 1, tx) == 1 ? taken : 0;
        }
    }
}
