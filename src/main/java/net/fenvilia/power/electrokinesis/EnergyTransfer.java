/*
 * Runs the server-side, per-tick work of the electrokinesis energy transfer ability and keeps one
 * weakly keyed Session per player between ticks. update checks the ability toggles and gating
 * conditions, then sends energy down exactly one route: body traversal, area transfer, the held
 * item, an aimed living entity's equipment, or an aimed block's energy capability or redstone
 * behaviour. Each route uses move, a two-phase transaction helper, so only amounts both sides
 * accept are committed. After routing, update publishes a FLOW beam endpoint and calls overcharge,
 * which damages the player and arcs to nearby entities while stored energy exceeds capacity. stop,
 * forget and clear undo the session and attachment state at different scopes.
 */
package net.fenvilia.power.electrokinesis;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemStackResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.exosuit.AssemblyDefinitions;
import net.fenvilia.power.exosuit.SuitEnergy;
import net.fenvilia.power.hand.HandContext;
import net.threetag.palladium.power.ability.AbilityInstance;

import top.theillusivec4.curios.api.CuriosApi;

/** Target-centered transfer engine for absorbing and delivering energy. */
public final class EnergyTransfer {
    private EnergyTransfer() {
    }

    /**
     * Weak keys let a session disappear once its entity is no longer referenced elsewhere; forget
     * removes an entry explicitly and clear removes all of them.
     */
    private static final Map<LivingEntity, Session> SESSIONS = new WeakHashMap<>();

    /**
     * Per-player state that lasts between ticks; the object itself is also handed to
     * StaminaAccounting.sustain and endSustain as the sustain record.
     */
    private static final class Session {
        /**
         * Sentinel that no real game time equals, so the first update after creation or a level
         * change always runs.
         */
        long tick = Long.MIN_VALUE;
        WeakReference<ServerLevel> level = new WeakReference<>(null);
        /**
         * started, locked and hand are latched on the first active tick and keep their values
         * until stop resets started and locked.
         */
        boolean started, locked;
        InteractionHand hand;
    }

    /**
     * Reports a sibling ability of the same power as on only when it exists and is enabled; a
     * missing ability counts as off.
     */
    private static boolean on(AbilityInstance<?> ability, String key) {
        var other = AbilityLookup.get(ability.getPowerInstance(), key);
        return other != null && other.isEnabled();
    }

    /**
     * Steps the stored intensity on the server for owners of electrical energy, and shows the new
     * level and its transfer rate only when the value actually changed.
     */
    public static void intensity(LivingEntity entity, int delta) {
        if (entity.level().isClientSide() || !ElectricalEnergy.owns(entity)) {
            return;
        }
        // Clamped to 1..5, for example current 3 with delta -4 gives -1 and becomes 1; at 5 with
        // delta +1 the value stays 5, so nothing is written and no message is sent.
        int next = Math.clamp(entity.getData(ElectricalEnergy.INTENSITY) + delta, 1, 5);
        if (next != entity.getData(ElectricalEnergy.INTENSITY)) {
            entity.setData(ElectricalEnergy.INTENSITY, next);
            if (entity instanceof ServerPlayer player) {
                player.sendOverlayMessage(Component.translatable(
                        "message.fenvilia.electrokinesis.transfer_intensity", next,
                        String.format(Locale.ROOT, "%,d", ElectricalEnergy.transferRate(next)))
                        .withColor(0x80DFFF));
            }
        }
    }

    /**
     * Moves up to requested units and returns how many moved, or 0 for a null or identical
     * handler, a non-positive request, or a failed second pass.
     */
    public static int move(EnergyHandler source, EnergyHandler target, int requested) {
        if (source == null || target == null || source == target || requested <= 0) {
            return 0;
        }
        try (var tx = Transaction.openRoot()) {
            int moved;
            // Probe in a nested transaction so only the amount both sides accept is committed.
            try (var probe = Transaction.open(tx)) {
                int extracted = source.extract(requested, probe);
                moved = target.insert(extracted, probe);
            }
            // The probe closes without commit, so its extraction and insertion roll back and only
            // the agreed amount survives; for example, a source holding 500, a request of 1000 and
            // a target taking 300 gives moved 300.
            if (moved <= 0) {
                return 0;
            }
            // Repeats the transfer for real with exactly the probed amount; if either side now
            // reports a different figure, 0 is returned and the root closes uncommitted, undoing
            // both sides.
            if (source.extract(moved, tx) != moved || target.insert(moved, tx) != moved) {
                return 0;
            }
            tx.commit();
            return moved;
        }
    }

    /**
     * Driven with the ability each tick; cost is used only for redstone delivery here and is
     * passed on to the traversal and area routes.
     */
    public static void update(LivingEntity holder, AbilityInstance<?> ability, int cost) {
        if (!(holder instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.level();
        Session state = SESSIONS.computeIfAbsent(player, ignored -> new Session());
        // A new session starts with a null level reference, so this branch also runs on first use;
        // stop keeps the map entry, so computeIfAbsent returns the same object with started and
        // locked cleared.
        if (state.level.get() != level) {
            stop(player);
            state = SESSIONS.computeIfAbsent(player, ignored -> new Session());
            state.level = new WeakReference<>(level);
            state.tick = Long.MIN_VALUE;
        }
        // Extra calls within one game tick return early, so each player transfers at most once per
        // tick.
        if (state.tick == level.getGameTime()) {
            return;
        }
        state.tick = level.getGameTime();
        boolean held = on(ability, "energy_transfer");
        // Absorb outranks deliver: -1 absorbs, 1 delivers, and 0 means neither toggle is on.
        int mode = on(ability, "energy_absorb") ? -1 : on(ability, "energy_deliver") ? 1 : 0;
        boolean body = PureEnergy.compact(player) && !ElectricalTraversal.inside(player);
        // Any failed gate ends the transfer, but overcharge still runs so excess energy keeps
        // hurting the player.
        if (body || !player.isAlive() || player.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                || StasisControl.abilityInputBlocked(player)
                || (Integer) PlayerAttachments.get(player, "fenvilia:stamina") < 0 || !held || mode == 0) {
            stop(player);
            overcharge(player);
            return;
        }
        if (!state.started) {
            state.started = true;
            // Both hands empty at activation selects bare-handed targeting of entities and blocks;
            // otherwise chooseHand fixes which held item is used for this activation.
            state.locked = player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
            state.hand = chooseHand(player);
        }
        if (player.getData(ElectricalEnergy.BLOCK_HANDS) != state.locked) {
            player.setData(ElectricalEnergy.BLOCK_HANDS, state.locked);
        }
        // A refused stamina sustain ends the transfer exactly as the gates above do.
        if (!StaminaAccounting.sustain(player, state, 1, 20, "fenvilia:electrokinesis/progression")) {
            stop(player);
            overcharge(player);
            return;
        }
        if (!player.getData(ElectricalEnergy.ACTIVE)) {
            player.setData(ElectricalEnergy.ACTIVE, true);
        }
        var electricity = ElectricalEnergy.handler(player);
        int rate = ElectricalEnergy.rate(player);
        Vec3 terminal = null;
        boolean charging = false;
        // While traversing, ElectricalTraversal handles the whole transfer, and the beam and
        // redstone steps below are skipped.
        if (ElectricalTraversal.inside(player)) {
            if (!player.getData(ElectricalEnergy.BODY_TRANSFER)) {
                player.setData(ElectricalEnergy.BODY_TRANSFER, true);
            }
            ElectricalTraversal.transfer(player, mode, rate, cost);
            overcharge(player);
            return;
        }
        // Area transfer needs bare-handed mode and both hands still empty; its trigger is
        // intensity 5 while pure energy is active and sneaking otherwise, so sneaking at intensity
        // 4 in pure energy does not start it.
        boolean area = state.locked && (PureEnergy.active(player)
                ? player.getData(ElectricalEnergy.INTENSITY) == 5 : player.isShiftKeyDown())
                && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
        boolean areaBody = area && PureEnergy.active(player);
        if (player.getData(ElectricalEnergy.BODY_TRANSFER) != areaBody) {
            player.setData(ElectricalEnergy.BODY_TRANSFER, areaBody);
        }
        // Area mode clears the single-target beam because it does not use FLOW.
        if (area) {
            AreaEnergyTransfer.update(player, mode, rate, cost);
            if (player.getData(ElectricalEnergy.FLOW).mode() != 0) {
                player.setData(ElectricalEnergy.FLOW, ElectricalEnergy.Flow.EMPTY);
            }
            overcharge(player);
            return;
        }
        // Every non-area tick ends any area session left from an earlier tick.
        AreaEnergyTransfer.stop(player);
        // Held-item route: the beam endpoint appears whenever absorbing, but when delivering only
        // after some energy actually moved.
        if (!state.locked) {
            InteractionHand hand = state.hand;
            var stack = player.getItemInHand(hand);
            if (!stack.isEmpty()) {
                var access = ItemAccess.forPlayerSlot(player, HandContext.inventorySlot(player, hand));
                var item = access.getCapability(Capabilities.Energy.ITEM);
                if (item != null) {
                    int moved = mode < 0 ? move(item, electricity, rate) : move(electricity, item, rate);
                    if (mode < 0 || moved > 0) {
                        terminal = itemPoint(player, hand);
                    }
                }
            }
        } else if (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            // Bare-handed targeting only works while both hands stay empty; a living entity within
            // 24 blocks takes precedence over any block.
            var entity = livingTarget(player, 24.0D);
            if (entity != null) {
                int moved = moveEquipment(player, entity, mode, rate);
                if (moved > 0) {
                    terminal = entity.getBoundingBox().getCenter();
                }
            } else {
                BlockHitResult hit = ElectricalTargets.block(player, 24.0D);
                if (mode > 0) {
                    // When delivering, ElectricalRedstone may substitute the previously charged
                    // block for the fresh hit.
                    hit = ElectricalRedstone.retainTarget(player, hit, 24.0D);
                }
                if (hit != null && level.mayInteract(player, hit.getBlockPos())) {
                    BlockPos pos = hit.getBlockPos();
                    // The capability is looked up on the face that was hit, so sided handlers
                    // answer for that side.
                    var block = level.getCapability(Capabilities.Energy.BLOCK, pos, hit.getDirection());
                    if (block != null) {
                        int moved = mode < 0 ? move(block, electricity, rate) : move(electricity, block, rate);
                        if (mode < 0 || moved > 0) {
                            terminal = hit.getLocation();
                        }
                    } else if (mode < 0) {
                        // A block without energy capability can still be absorbed from as a
                        // redstone source, limited to the lesser of the player's rate and the
                        // block's output at the current intensity.
                        int output = Math.min(rate,
                                ElectricalRedstone.sourceRate(level, pos, player.getData(ElectricalEnergy.INTENSITY)));
                        if (output > 0) {
                            int moved;
                            try (var tx = Transaction.openRoot()) {
                                moved = electricity.insert(output, tx);
                                tx.commit();
                            }
                            // absorbed runs only when the player's handler accepted something, yet
                            // the beam is still shown whenever the source produced output.
                            if (moved > 0) {
                                ElectricalRedstone.absorbed(level, pos, player.getData(ElectricalEnergy.INTENSITY));
                            }
                            terminal = hit.getLocation();
                        }
                    } else if (cost > 0 && ElectricalRedstone.accepts(level.getBlockState(pos))
                            && ElectricalEnergy.stored(player) >= cost
                            && ElectricalRedstone.deliver(level, pos, player)
                            && ElectricalEnergy.spend(player, cost)) {
                        // The conditions are evaluated in order, so energy is spent only after
                        // deliver succeeds; charging then keeps the redstone delivery from being
                        // stopped below.
                        charging = true;
                        terminal = hit.getLocation();
                    }
                }
            }
        }
        if (!charging) {
            // Any tick that does not charge ends this player's redstone delivery in this level.
            ElectricalRedstone.stop(level, player.getUUID());
        }
        if (terminal == null) {
            if (player.getData(ElectricalEnergy.FLOW).mode() != 0) {
                player.setData(ElectricalEnergy.FLOW, ElectricalEnergy.Flow.EMPTY);
            }
        } else {
            var old = player.getData(ElectricalEnergy.FLOW);
            // FLOW is rewritten when the mode changes, when the endpoint moves more than 0.01
            // blocks, or every fifth tick; the 8-tick expiry therefore stays ahead, for example
            // written at 100 with expiry 108 and refreshed at 105.
            if (old.mode() != mode || old.target().distanceToSqr(terminal) > 0.0001D
                    || level.getGameTime() % 5L == 0L) {
                player.setData(ElectricalEnergy.FLOW, new ElectricalEnergy.Flow(
                        terminal, mode, level.getGameTime() + 8L));
            }
        }
        overcharge(player);
    }

    /**
     * Returns the nearest pickable, living, non-spectator entity along the look ray within range
     * and in line of sight, or null on the client or for a non-positive range.
     */
    public static LivingEntity livingTarget(LivingEntity actor, double range) {
        if (!(actor.level() instanceof ServerLevel level) || range <= 0.0D) {
            return null;
        }
        Vec3 eye = actor.getEyePosition();
        Vec3 end = eye.add(actor.getLookAngle().scale(range));
        var blockHit = ElectricalTargets.rawSegment(actor, eye, end);
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            // Shortens the ray at the first block hit, so entities behind a wall are never chosen.
            end = blockHit.getLocation();
        }
        AABB box = new AABB(eye, end).inflate(0.5D);
        LivingEntity best = null;
        // Starting from the full ray length means a candidate must be hit strictly before the ray
        // end; a box containing the eye scores 0 and wins.
        double bestDistance = eye.distanceToSqr(end);
        for (var candidate : level.getEntitiesOfClass(LivingEntity.class, box, entity ->
                entity != actor && entity.isAlive() && !entity.isSpectator() && entity.isPickable())) {
            // Candidates in unloaded chunks or outside the world border are ignored.
            if (!level.hasChunkAt(candidate.blockPosition())
                    || !level.getWorldBorder().isWithinBounds(candidate.blockPosition())) {
                continue;
            }
            AABB candidateBox = candidate.getBoundingBox();
            Optional<Vec3> hit = candidateBox.contains(eye)
                    ? Optional.of(eye) : candidateBox.clip(eye, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = eye.distanceToSqr(hit.get());
            if (distance < bestDistance && actor.hasLineOfSight(candidate)) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Exposes one equipment slot as a single-slot item handler; getStack hands out a copy, so
     * changes reach the entity only through setStack.
     */
    private static ItemAccess equipmentAccess(LivingEntity entity, EquipmentSlot slot) {
        ItemStackResourceHandler handler = new ItemStackResourceHandler() {
            @Override protected ItemStack getStack() { return entity.getItemBySlot(slot).copy(); }
            @Override protected void setStack(ItemStack stack) { entity.setItemSlot(slot, stack); }
        };
        return ItemAccess.forHandlerIndexStrict(handler, 0);
    }

    /**
     * Drains or fills the target's energy items in a fixed order, meaning armor from head to feet,
     * then curios, then main hand and off hand, until a budget of the lesser of requested and the
     * player's rate is used up; it returns the total moved.
     */
    public static int moveEquipment(ServerPlayer player, LivingEntity target, int mode, int requested) {
        if (player.level().isClientSide() || target == player || target.level() != player.level()
                || !target.isAlive() || (mode != -1 && mode != 1) || requested <= 0) {
            return 0;
        }
        int remaining = Math.min(requested, ElectricalEnergy.rate(player));
        var electricity = ElectricalEnergy.handler(player);
        var accesses = new ArrayList<ItemAccess>();
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            accesses.add(equipmentAccess(target, slot));
        }
        var curios = CuriosApi.getCuriosInventory(target);
        curios.ifPresent(inventory -> {
            // Copying into a TreeMap orders curio slot groups by key, so the fill order is the
            // same every tick.
            var curiosMap = new TreeMap<>(inventory.getCurios());
            for (var entry : curiosMap.entrySet()) {
                var stacks = entry.getValue().getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    // A per-iteration copy is needed because the anonymous handler can only
                    // capture an effectively final value.
                    int index = slot;
                    ItemStackResourceHandler handler = new ItemStackResourceHandler() {
                        @Override protected ItemStack getStack() { return stacks.getStackInSlot(index).copy(); }
                        @Override protected void setStack(ItemStack stack) {
                            stacks.setStackInSlot(index, stack);
                        }
                    };
                    accesses.add(ItemAccess.forHandlerIndexStrict(handler, 0));
                }
            }
        });
        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND)) {
            accesses.add(equipmentAccess(target, slot));
        }
        int moved = 0;
        for (var access : accesses) {
            if (moved >= remaining) {
                break;
            }
            if (access.getAmount() == 0) {
                continue;
            }
            var item = access.getCapability(Capabilities.Energy.ITEM);
            // Absorbing from the exosuit chestplate goes through SuitEnergy's drain handler
            // instead of the item's own capability; a null result skips the slot.
            if (mode < 0 && access.getResource().toStack().is(AssemblyDefinitions.item("fenvilia:exosuit_chestplate"))) {
                item = SuitEnergy.electrokinesisDrain(access);
            }
            if (item == null) {
                continue;
            }
            // Each slot is offered only the budget still left; with a budget of 1000, a helmet
            // giving 300 leaves 700 for the next slot.
            moved += mode < 0 ? move(item, electricity, remaining - moved)
                    : move(electricity, item, remaining - moved);
        }
        // When the target is a player, the inventory is marked changed and both the inventory menu
        // and any other open container are synchronized.
        if (moved > 0 && target instanceof ServerPlayer serverPlayer) {
            serverPlayer.getInventory().setChanged();
            serverPlayer.inventoryMenu.broadcastChanges();
            if (serverPlayer.containerMenu != serverPlayer.inventoryMenu) {
                serverPlayer.containerMenu.broadcastChanges();
            }
        }
        return moved;
    }

    /**
     * Prefers the first hand, in InteractionHand.values order, whose item exposes item energy;
     * otherwise it falls back to the main hand if it holds something, else the off hand.
     */
    private static InteractionHand chooseHand(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (!player.getItemInHand(hand).isEmpty()) {
                var access = ItemAccess.forPlayerSlot(
                        player, HandContext.inventorySlot(player, hand));
                if (access.getCapability(Capabilities.Energy.ITEM) != null) {
                    return hand;
                }
            }
        }
        return player.getMainHandItem().isEmpty()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static Vec3 itemPoint(ServerPlayer player, InteractionHand hand) {
        Vec3 look = player.getLookAngle();
        // Horizontal vector perpendicular to the look direction, used to shift the point 0.32
        // sideways with opposite signs for the two hands, after moving 0.45 forward and 0.45 down
        // from the eyes.
        Vec3 right = new Vec3(look.z, 0.0D, -look.x).normalize();
        return player.getEyePosition().add(look.scale(0.45D))
                .add(right.scale(hand == InteractionHand.MAIN_HAND ? -0.32D : 0.32D))
                .add(0.0D, -0.45D, 0.0D);
    }

    /**
     * Can be called repeatedly: it clears area transfer, body transfer, the stamina sustain, the
     * latched flags, redstone delivery in the session's level and the synced attachments, but
     * keeps the map entry with its tick, level and hand.
     */
    public static void stop(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            AreaEnergyTransfer.stop(player);
        }
        if (!entity.level().isClientSide() && entity.getData(ElectricalEnergy.BODY_TRANSFER)) {
            entity.setData(ElectricalEnergy.BODY_TRANSFER, false);
        }
        var state = SESSIONS.get(entity);
        if (state != null) {
            StaminaAccounting.endSustain(state);
            state.started = false;
            state.locked = false;
            var level = state.level.get();
            if (level != null) {
                ElectricalRedstone.stop(level, entity.getUUID());
            }
        }
        if (!entity.level().isClientSide()) {
            if (entity.getData(ElectricalEnergy.ACTIVE)) {
                entity.setData(ElectricalEnergy.ACTIVE, false);
            }
            if (entity.getData(ElectricalEnergy.BLOCK_HANDS)) {
                entity.setData(ElectricalEnergy.BLOCK_HANDS, false);
            }
            if (entity.getData(ElectricalEnergy.FLOW).mode() != 0) {
                entity.setData(ElectricalEnergy.FLOW, ElectricalEnergy.Flow.EMPTY);
            }
        }
    }

    /**
     * Unlike stop, this also drops the session entry, so the next update starts from a fresh
     * Session.
     */
    public static void forget(LivingEntity entity) {
        stop(entity);
        SESSIONS.remove(entity);
    }

    /**
     * Drops every session and all area state at once, without the per-entity reset that stop
     * performs.
     */
    public static void clear() {
        SESSIONS.clear();
        AreaEnergyTransfer.clear();
    }

    /**
     * Keeps OVERCHARGED equal to stored > capacity; while over, it damages the player every 20
     * ticks and tries to arc to a nearby entity every 10 ticks.
     */
    public static void overcharge(ServerPlayer player) {
        if (!player.isAlive() || !ElectricalEnergy.owns(player)) {
            return;
        }
        long stored = ElectricalEnergy.stored(player);
        long capacity = ElectricalEnergy.capacity(player);
        boolean over = stored > capacity;
        if (player.getData(ElectricalEnergy.OVERCHARGED) != over) {
            player.setData(ElectricalEnergy.OVERCHARGED, over);
        }
        if (!over) {
            return;
        }
        ServerLevel level = player.level();
        if (level.getGameTime() % 20L == 0L) {
            double excess = (stored - capacity) / (double) capacity;
            // Damage depends on the excess fraction; with capacity 10,000 and 11,500 stored the
            // excess is 0.15, which gives 4 damage.
            float damage = excess <= 0.10D ? 1.0F : excess <= 0.25D ? 4.0F : excess <= 0.50D ? 8.0F : 12.0F;
            var source = new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,
                            Identifier.parse("fenvilia:energy"))));
            player.hurtServer(level, source, damage);
            // Bleeds capacity/500 per hit but never below capacity, so 11,500 with capacity 10,000
            // drops to 11,480.
            ElectricalEnergy.set(player, Math.max(capacity,
                    ElectricalEnergy.stored(player) - capacity / 500L));
        }
        // Rechecked because the self-damage above may have killed the player or changed stored
        // energy.
        if (level.getGameTime() % 10L == 0L && player.isAlive() && ElectricalEnergy.stored(player) > capacity) {
            var nearby = level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(10.0D), candidate -> candidate != player
                            && candidate.isAlive() && !(candidate instanceof ArmorStand)
                            && player.distanceToSqr(candidate) <= 100.0D
                            && player.hasLineOfSight(candidate));
            if (!nearby.isEmpty()) {
                LivingEntity target = nearby.get(player.getRandom().nextInt(nearby.size()));
                var source = new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,
                                Identifier.parse("fenvilia:lightning"))), player);
                // The shock effect only follows damage that actually landed, while the ARC visual
                // below is set either way.
                if (target.hurtServer(level, source, 6.0F)) {
                    ElectricalColors.shock(target, player, 40);
                }
                player.setData(ElectricalEnergy.ARC, new ElectricalEnergy.Flow(
                        target.getEyePosition(), 1, level.getGameTime() + 6L));
            }
        }
    }
}
