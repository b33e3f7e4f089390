/*
 * Tracks altitude icing on the worn chestplate as a saved, network-synced data component holding
 * the ice amount, a maximum and a blocked flag. The caller drives tick with a Spec for each
 * entity. Each call first drops out on the client, for dead entities, while SuitWear.fitting is
 * true, and on any repeat call within the same game tick. It then adds ice at or above the
 * altitude, or thaws it below, and raises AI warnings, cuts suit energy and ends powered flight
 * when thresholds are crossed. Readers use state and blocked. register must run on the mod bus
 * before DATA is resolved.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.ai.AIPresentation;
import net.threetag.palladium.entity.flight.EntityFlightHandler;

/** Altitude icing for exosuits. Ice accumulates on the worn chestplate and blocks
 * the suit once it reaches the failure limit until it thaws below recovery. */
public final class SuitIcing {
    /** Icing parameters. Icing builds at or above the altitude; recovery must be
     * below the failure limit. */
    public record Spec(int altitude, int accumulation, int thaw, int failure, int recovery) {
        /**
         * Each field is range-checked first, then validate rejects specs where recovery is not
         * strictly below failure; for example, failure 600 with recovery 600 fails to decode.
         * Altitude has no bound.
         */
        public static final Codec<Spec> CODEC = RecordCodecBuilder.<Spec>create(i -> i.group(
                        Codec.INT.fieldOf("altitude").forGetter(Spec::altitude),
                        Codec.intRange(1, 100).fieldOf("accumulation").forGetter(Spec::accumulation),
                        Codec.intRange(1, 100).fieldOf("thaw").forGetter(Spec::thaw),
                        Codec.intRange(1, 12000).fieldOf("failure").forGetter(Spec::failure),
                        Codec.intRange(1, 11999).fieldOf("recovery").forGetter(Spec::recovery))
                .apply(i, Spec::new))
                .validate(s -> s.recovery < s.failure ? DataResult.success(s)
                        : DataResult.error(() -> "Recovery must be below failure"));
    }

    /**
     * When tick writes a State, maximum is set to the spec's failure limit, so clients can show
     * amount as a share of it.
     */
    public record State(int amount, int maximum, boolean blocked) {
        /**
         * Fallback for a null entity or a chest slot without the component: no ice and not
         * blocked.
         */
        public static final State EMPTY = new State(0, 200, false);
        public static final Codec<State> CODEC = RecordCodecBuilder
                .create(i -> i.group(Codec.intRange(0, 12000).fieldOf("amount").forGetter(State::amount),
                                Codec.intRange(1, 12000).fieldOf("maximum").forGetter(State::maximum),
                                Codec.BOOL.fieldOf("blocked").forGetter(State::blocked))
                        .apply(i, State::new));
    }

    /**
     * Components are registered under the "fenvilia" namespace; DATA.get() only works once
     * register has handed TYPES to the event bus.
     */
    private static final DeferredRegister.DataComponents TYPES = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * Persistent, so the state is saved with the item stack, and synchronized, so clients can read
     * it; both use State.CODEC.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<State>> DATA = TYPES.registerComponentType(
            "exosuit_icing",
            b -> b.persistent(State.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(State.CODEC)));
    /**
     * Holds the game tick at which tick last ran for each entity. Weak keys let unloaded entities
     * be collected, and clearRuntime removes an entry so the next call for that entity is not
     * skipped.
     */
    private static final Map<LivingEntity, Long> TICKS = new WeakHashMap<>();

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * Reads whatever item is in the chest slot, suit part or not, defaulting to EMPTY.
     */
    public static State state(LivingEntity e) {
        return e == null ? State.EMPTY
                : e.getItemBySlot(EquipmentSlot.CHEST).getOrDefault(DATA.get(), State.EMPTY);
    }

    public static boolean blocked(LivingEntity e) {
        return state(e).blocked();
    }

    public static void clearRuntime(LivingEntity e) {
        TICKS.remove(e);
    }

    /** Apply one server tick of accumulation or thaw for the given spec.
     * Runs at most once per game tick for each entity. */
    public static void tick(LivingEntity e, Spec spec) {
        if (e.level().isClientSide() || !e.isAlive() || SuitWear.fitting(e))
            return;
        long now = ArcReactor.now();
        // put returns the previous tick. If it equals now, this is a second call in the same tick
        // and nothing changes. The stamp is stored even when the chest check below fails.
        if (Objects.equals(TICKS.put(e, now), now))
            return;
        ItemStack chest = e.getItemBySlot(EquipmentSlot.CHEST);
        // Only chestplates carrying SuitParts data gather ice.
        if (!chest.has(SuitParts.DATA.get()))
            return;
        State old = state(e);
        // Sneaking below the icing altitude with any ice sheds it all at once, clearing the block
        // without waiting for the thaw.
        if (old.amount() > 0 && e.isShiftKeyDown() && e.getY() < spec.altitude) {
            chest.set(DATA.get(), new State(0, spec.failure, false));
            RepulsorAbility.sound(e, "minecraft:block.glass.break", 1f, 1f);
            return;
        }
        // Worked example: accumulation 5, thaw 2, failure 600. An amount of 598 at altitude
        // becomes 603 and is clamped to 600. Below the altitude it becomes 596, and it never drops
        // under 0.
        int amount = Math.clamp(old.amount() + (e.getY() >= spec.altitude
                ? spec.accumulation : -spec.thaw), 0, spec.failure);
        // Hysteresis: reaching failure sets the block, and it stays set until the amount falls
        // below recovery. With failure 600 and recovery 300, the suit stays blocked at 300 and
        // unblocks at 298.
        boolean blocked = amount >= spec.failure || (old.blocked() && amount >= spec.recovery);
        State next = new State(amount, spec.failure, blocked);
        // Writes only on change, so an idle suit does not rewrite and resync the component every
        // tick.
        if (!next.equals(old))
            chest.set(DATA.get(), next);
        // Fires only on the tick the amount leaves zero. Players whose chip has no identity get no
        // message.
        if (old.amount() == 0 && amount > 0 && e instanceof ServerPlayer p) {
            var id = AIImplant.chip(p).get(AIComponents.IDENTITY.get());
            if (id != null)
                AIPresentation.cautionWarning(p, id,
                        "Altitude warning: icing is beginning. Descend below Y=" + spec.altitude + ".");
        }
        // Fires once for each upward crossing of the halfway mark. Integer division means failure
        // 601 gives a threshold of 300.
        if (old.amount() < spec.failure / 2 && amount >= spec.failure / 2
                && e instanceof ServerPlayer p) {
            var id = AIImplant.chip(p).get(AIComponents.IDENTITY.get());
            if (id != null)
                AIPresentation.criticalWarning(p, id, "Warning: suit icing detected.");
        }
        // Runs only on the tick the block begins. Flight is stopped only when the current flight
        // type is PoweredFlightType.
        if (blocked && !old.blocked()) {
            SuitEnergy.deactivate(e);
            EntityFlightHandler f = EntityFlightHandler.get(e);
            if ((Object) f.getFlightType() instanceof PoweredFlightType)
                f.forceStopFlight();
        }
    }

    private SuitIcing() {
    }
}
