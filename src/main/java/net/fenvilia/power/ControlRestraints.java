/*
 * Lets several holders restrain a living entity at once through short leases, each carrying a bit
 * mask. hold and release edit a per-entity lease map and then call sync, which ORs the live masks
 * into a synced integer attachment. has reads that attachment, so the same check works wherever
 * the data is synced. A server tick listener drops expired leases, so holders must renew every few
 * ticks. Leaving a level and server stop clear all state.
 */
package net.fenvilia.power;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Hold leases combined into a synced per-entity flag attachment, so clients see the current restraints. */
public final class ControlRestraints {
    /**
     * Bit flags meant to be combined with OR; has tests whether a given bit is set.
     */
    public static final int MOVE = 1, ITEMS = 2, ROTATION = 4, ABILITIES = 8;

    private record Lease(int flags, long until) {
    }

    /**
     * Outer keys are weak references to entities; the inner identity map compares tokens by
     * reference, not equals.
     */
    private static final Map<LivingEntity, Map<Object, Lease>> ACTIVE = new WeakHashMap<>();
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    private static final Supplier<AttachmentType<Integer>> FLAGS = TYPES.register("control_restraints",
            () -> AttachmentType.builder(() -> 0).sync(ByteBufCodecs.INT).build());

    public static boolean has(final Entity e, final int flag) {
        return e != null && e.hasData(FLAGS.get()) && (e.getData(FLAGS.get()) & flag) != 0;
    }

    /** Leases are keyed by token so several holders on one target don't clear each other; each lasts 3 ticks unless renewed. */
    public static void hold(final LivingEntity e, final Object token, final int flags) {
        // Example: a hold at tick 100 expires at 103. The tick cleanup removes it only once game
        // time passes 103, so renewing within that window keeps it unbroken.
        ACTIVE.computeIfAbsent(e, k -> new IdentityHashMap<>()).put(token, new Lease(flags, e.level().getGameTime() + 3));
        sync(e);
    }

    public static void release(final LivingEntity e, final Object token) {
        var leases = ACTIVE.get(e);
        if (leases != null) {
            leases.remove(token);
            sync(e);
        }
    }

    private static void sync(final LivingEntity e) {
        var leases = ACTIVE.get(e);
        int flags = 0;
        if (leases != null) {
            // Example: one holder with MOVE (1) and another with ROTATION (4) give 5; releasing
            // the first leaves 4.
            for (var lease : leases.values()) flags |= lease.flags;
            if (leases.isEmpty()) ACTIVE.remove(e);
        }
        // Writes only on a change, so an unchanged mask triggers no sync.
        if (!e.getData(FLAGS.get()).equals(flags)) e.setData(FLAGS.get(), flags);
    }

    public static void register(final IEventBus bus) {
        TYPES.register(bus);
        var events = NeoForge.EVENT_BUS;
        events.addListener((ServerTickEvent.Pre event) -> {
            // Keys are copied because sync may remove map entries during the loop. Only entities
            // on this event's server are processed.
            for (var entity : List.copyOf(ACTIVE.keySet())) if (entity.level().getServer() == event.getServer()) {
                ACTIVE.get(entity).values().removeIf(lease -> lease.until < entity.level().getGameTime() || entity.isRemoved());
                sync(entity);
            }
        });
        events.addListener((EntityLeaveLevelEvent event) -> {
            if (event.getEntity() instanceof LivingEntity e && !e.level().isClientSide()) {
                // Removing the map first makes the sync below write 0 to the attachment.
                ACTIVE.remove(e);
                sync(e);
            }
        });
        events.addListener((ServerStoppedEvent event) -> ACTIVE.clear());
    }
}
