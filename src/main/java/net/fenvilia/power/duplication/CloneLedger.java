package net.fenvilia.power.duplication;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.entity.DuplicationClone;
import net.fenvilia.power.SerumEffects;

// Tracks each player's duplication clones and the orders queued for unloaded clones. Both are
// stored as overworld attachments so they are shared across every dimension.
public final class CloneLedger {
    /**
     * Both attachments live on the overworld only; every reader and writer goes through the
     * overworld so all dimensions see one ledger.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    // Clone UUIDs per owner UUID, in creation order.
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, List<String>>>> CLONES = TYPES.register(
            "duplication/clones", () -> AttachmentType.<Map<String, List<String>>>builder(Map::of)
                    .serialize(Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).fieldOf("clones")).build());

    // An order issued while its clone is unloaded, applied once the clone loads.
    public record Pending(String order, Optional<UUID> target) {
        public static final Codec<Pending> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("order").forGetter(Pending::order),
                UUIDUtil.CODEC.optionalFieldOf("target").forGetter(Pending::target)).apply(i, Pending::new));
    }
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Pending>>> PENDING = TYPES.register(
            "duplication/pending_commands", () -> AttachmentType.<Map<String, Pending>>builder(Map::of)
                    .serialize(Codec.unboundedMap(Codec.STRING, Pending.CODEC).fieldOf("commands")).build());

    private CloneLedger() {}

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        // A player's death removes their clones, unless the death was cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDeathEvent e) -> {
            // LOWEST priority lets other listeners cancel the death first, so the cancelled check
            // is final.
            if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer p) clear(p);
        });
        // Receiving the genetic destabilizer also removes the player's clones.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Added e) -> {
            if (e.getEffectInstance().getEffect().is(SerumEffects.GENETIC_DESTABILIZER.getKey()) && e.getEntity() instanceof ServerPlayer p) clear(p);
        });
    }

    public static List<String> ids(ServerLevel level, UUID owner) {
        // The owner's list comes from the stored map and is never modified in place; callers copy
        // it before changing it.
        return level.getServer().overworld().getData(CLONES).getOrDefault(owner.toString(), List.of());
    }

    private static void store(ServerLevel level, UUID owner, List<String> ids) {
        ServerLevel world = level.getServer().overworld(); // shared across dimensions
        // Stored maps are immutable copies, so every change copies, edits and writes back a new
        // map, which marks the attachment changed.
        var next = new HashMap<>(world.getData(CLONES));
        // An owner with no clones is removed from the map instead of kept with an empty list.
        if (ids.isEmpty()) next.remove(owner.toString());
        else next.put(owner.toString(), List.copyOf(ids));
        world.setData(CLONES, Map.copyOf(next));
    }

    public static boolean valid(DuplicationClone clone) {
        // A clone is valid only while its owner's ledger still lists it; a clone dropped from the
        // ledger is no longer accepted.
        return clone.level() instanceof ServerLevel level
                && clone.ownerId() != null && ids(level, clone.ownerId()).contains(clone.getUUID().toString());
    }

    public static void add(ServerPlayer owner, DuplicationClone clone) {
        var ids = new ArrayList<>(ids(owner.level(), owner.getUUID()));
        ids.add(clone.getUUID().toString());
        store(owner.level(), owner.getUUID(), ids);
    }

    private static void discardOrders(ServerLevel level, Collection<String> ids) {
        ServerLevel world = level.getServer().overworld();
        var next = new HashMap<>(world.getData(PENDING));
        // The attachment is rewritten only if some order was actually removed.
        if (next.keySet().removeAll(ids)) world.setData(PENDING, Map.copyOf(next));
    }

    // A loaded clone takes the order at once; otherwise the order is saved until the clone loads.
    public static void command(ServerPlayer owner, String id, DuplicationClone.Order order, LivingEntity target) {
        // Ids not listed for this owner are ignored, so players cannot command another player's
        // clones.
        if (!ids(owner.level(), owner.getUUID()).contains(id)) return; // not one of this player's clones
        var clone = loaded(owner.level(), id);
        // A direct order replaces any queued one.
        if (clone != null) { discardOrders(owner.level(), List.of(id)); clone.command(order, target); }
        else {
            ServerLevel world = owner.level().getServer().overworld();
            var next = new HashMap<>(world.getData(PENDING));
            // A new order overwrites any order already queued for the clone, so only the latest
            // one is kept.
            next.put(id, new Pending(order.name(), Optional.ofNullable(target).map(Entity::getUUID)));
            world.setData(PENDING, Map.copyOf(next));
        }
    }

    // Applies and drops the order queued for this clone, if any.
    public static void applyPending(DuplicationClone clone) {
        if (!(clone.level() instanceof ServerLevel level)) return;
        var order = level.getServer().overworld().getData(PENDING).get(clone.getUUID().toString());
        if (order == null) return;
        // The queued order is applied before it is discarded; an unknown order name makes valueOf
        // throw, and then the order stays queued.
        clone.savedCommand(DuplicationClone.Order.valueOf(order.order()), order.target().orElse(null));
        discardOrders(level, List.of(clone.getUUID().toString()));
    }

    // Drops the clone from its owner's list and discards its queued order.
    public static void forget(DuplicationClone clone) {
        if (!(clone.level() instanceof ServerLevel level) || clone.ownerId() == null) return;
        discardOrders(level, List.of(clone.getUUID().toString()));
        var ids = new ArrayList<>(ids(level, clone.ownerId()));
        if (ids.remove(clone.getUUID().toString())) store(level, clone.ownerId(), ids);
    }

    // Searches every dimension for the loaded clone with this id.
    public static DuplicationClone loaded(ServerLevel level, String id) {
        for (ServerLevel dimension : level.getServer().getAllLevels())
            if (dimension.getEntity(UUID.fromString(id)) instanceof DuplicationClone clone) return clone;
        return null;
    }

    // Removes one clone from the owner's list and dismisses it if loaded.
    public static void remove(ServerPlayer owner, String id) {
        var ids = new ArrayList<>(ids(owner.level(), owner.getUUID()));
        if (!ids.remove(id)) return;
        store(owner.level(), owner.getUUID(), ids);
        discardOrders(owner.level(), List.of(id));
        var clone = loaded(owner.level(), id);
        if (clone != null) clone.dismiss();
    }

    public static void clear(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        // The old list is read before it is erased, so its clones can still be dismissed
        // afterwards.
        List<String> previous = ids(level, owner.getUUID());
        discardOrders(level, previous);
        // Storing an empty list removes the owner's entry.
        store(level, owner.getUUID(), List.of());
        // Every loaded clone of the owner is dismissed.
        for (String id : previous) {
            var clone = loaded(level, id);
            if (clone != null) clone.dismiss();
        }
    }
}
