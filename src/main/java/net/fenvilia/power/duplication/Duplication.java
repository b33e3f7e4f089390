/*
 * Spawns, removes and commands the clones a player owns, and each action requires the power to be
 * active and a particular ability node to be unlocked. CloneLedger records which clones belong to
 * which owner UUID, and spawn, remove and command all look clones up there. SELECTIONS holds each
 * player's chosen order and selected clone. beginSelection, cycle and clearSelection change that
 * state, show prints it, and command reads it to decide which clones obey. target finds the aimed
 * entity for both remove and command.
 */
package net.fenvilia.power.duplication;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ClipContext;
import net.fenvilia.entity.DuplicationClone;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.genetics.GeneticTrait;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.LimbLossAbility;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

public final class Duplication {
    public static final String POWER = "fenvilia:special_power/duplication", PREFIX = "fenvilia:duplication/";
    /**
     * Per-player command state: the order to issue, starting at FOLLOW, and the UUID of the clone
     * picked by aiming, or null when no clone is picked.
     */
    private static final class Selection {
        DuplicationClone.Order order = DuplicationClone.Order.FOLLOW;
        UUID clone;
    }

    /**
     * Keys are held weakly, so an entry goes away once nothing else references that player object.
     */
    private static final Map<ServerPlayer, Selection> SELECTIONS = new WeakHashMap<>();
    private Duplication() {
    }

    /**
     * A null or dead owner is inactive, and so is an owner with the genetic destabilizer effect,
     * even while holding the power.
     */
    public static boolean active(final LivingEntity owner) {
        return owner != null && owner.isAlive() && !owner.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                && PowerUtil.hasPower(owner, Identifier.parse(POWER));
    }

    /**
     * Nodes are addressed as POWER#node, and a missing ability instance counts as locked.
     */
    public static boolean unlocked(final LivingEntity owner, final String node) {
        final AbilityInstance<?> ability = AbilityReference.parse(POWER + '#' + node).getInstance(owner);
        return ability != null && ability.isUnlocked();
    }

    public static void message(final ServerPlayer owner, final String message) {
        owner.sendOverlayMessage(Component.literal(message).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Returns null without spawning when the power or node is unavailable, capacity is full,
     * stamina is negative, creation fails or the world rejects the entity.
     */
    public static DuplicationClone spawn(final ServerPlayer owner) {
        if (!active(owner) || !unlocked(owner, "duplication_dummy")) return null;
        // A stored 0 still allows one clone, and a stored 50 allows 30.
        final var capacity = Math.clamp(PlayerAttachments.<Integer>get(owner, PREFIX + "capacity"), 1, 30);
        if (CloneLedger.ids(owner.level(), owner.getUUID()).size() >= capacity) {
            message(owner, "Clone capacity reached (" + capacity + ")");
            return null;
        }
        // Only negative stamina blocks the spawn, because the 20-point cost is spent only after
        // the spawn succeeds.
        if (PlayerAttachments.<Integer>get(owner, "fenvilia:stamina") < 0) {
            message(owner, "Not enough stamina"); return null;
        }
        final var clone = FenviliaEntities.DUPLICATION_CLONE.get().create(owner.level(), EntitySpawnReason.TRIGGERED);
        if (clone == null) return null;
        // next_clone is written back only after the clone enters the world, so a failed spawn does
        // not use up a number.
        final var number = PlayerAttachments.<Integer>get(owner, PREFIX + "next_clone") + 1;
        clone.initialize(owner, number);
        for (final var part : LimbLossAbility.PARTS)
            PlayerAttachments.set(clone, "fenvilia:body_part/" + part, 1);
        // With replication unlocked, the clone copies the owner's attribute traits (as a boolean
        // or an integer, depending on the trait), the four development values and the five
        // attribute limiters. It then receives the base genetic powers and the superhuman tag.
        if (unlocked(owner, "genetic_replication_dummy")) {
            for (final var trait : GeneticTrait.values())
                if (trait.attribute()) {
                    if (trait.flag()) PlayerAttachments.set(clone, trait.attachment(), PlayerAttachments.<Boolean>get(owner, trait.attachment()));
                    else PlayerAttachments.set(clone, trait.attachment(), PlayerAttachments.<Integer>get(owner, trait.attachment()));
                }
            for (final var category : List.of("offense", "defense", "speed", "agility"))
                PlayerAttachments.set(clone, "fenvilia:" + category + "/development",
                        PlayerAttachments.<Float>get(owner, "fenvilia:" + category + "/development"));
            for (final var name : List.of("strength", "speed", "jump_boost", "agility", "flight"))
                PlayerAttachments.set(clone, "fenvilia:attribute_limiter/" + name,
                        PlayerAttachments.<Integer>get(owner, "fenvilia:attribute_limiter/" + name));
            GeneticPowers.giveBase(clone);
            GeneticPowers.setPower(clone, "fenvilia:attributes", true);
            clone.addTag("fenvilia.superhuman");
        }
        // The clone is registered before it enters the world and is forgotten again if
        // addFreshEntity fails, so the ledger never keeps a clone that was not added.
        CloneLedger.add(owner, clone);
        if (!owner.level().addFreshEntity(clone)) {
            CloneLedger.forget(clone); return null;
        }
        PlayerAttachments.set(owner, PREFIX + "next_clone", number);
        // One power-handler tick runs before health is filled, so getMaxHealth is read after the
        // clone's powers have ticked once.
        PowerUtil.getPowerHandler(clone).tick();
        clone.setHealth(clone.getMaxHealth());
        StaminaAccounting.spend(owner, 20, PREFIX + "progression");
        // The count is read after the add, so the first clone with capacity 3 reports 1/3.
        message(owner, "Clone " + number + " created · " + CloneLedger.ids(owner.level(), owner.getUUID()).size() + '/' + capacity);
        return clone;
    }

    /**
     * Casts a ray of the given length from the eyes, cut short at the first colliding block.
     * Returns the nearest live entity, other than the player, whose slightly inflated box the ray
     * crosses, or null.
     */
    private static LivingEntity target(final ServerPlayer player, final double range) {
        final var start = player.getEyePosition();
        var end = start.add(player.getLookAngle().scale(range));
        final var block = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        end = block.getLocation();
        LivingEntity best = null;
        var distance = start.distanceToSqr(end);
        for (final var candidate : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0),
                entity -> entity != player && entity.isAlive())) {
            var hit = candidate.getBoundingBox().inflate(0.15).clip(start, end);
            // A box that already contains the eye point counts as hit at distance zero.
            if (candidate.getBoundingBox().contains(start)) hit = Optional.of(start);
            // Distance starts at the blocking hit, so entities behind a block are rejected. With
            // <=, a later candidate at equal distance replaces an earlier one.
            if (hit.isPresent() && start.distanceToSqr(hit.get()) <= distance) {
                distance = start.distanceToSqr(hit.get());
                best = candidate;
            }
        }
        return best;
    }

    public static void remove(final ServerPlayer player) {
        if (!active(player) || !unlocked(player, "remove_clone_dummy")) return;
        // Sneaking with mass removal unlocked clears every clone without aiming.
        if (player.isShiftKeyDown() && unlocked(player, "mass_removal_dummy")) {
            CloneLedger.clear(player); message(player, "All clones removed"); return;
        }
        final var aimed = target(player, 32.0);
        final var ids = CloneLedger.ids(player.level(), player.getUUID());
        // An aimed clone must belong to the player. Otherwise the last id in the ledger list is
        // removed, and nothing happens when the ledger is empty.
        final var id = aimed instanceof DuplicationClone clone && clone.isOwnedBy(player)
                ? clone.getUUID().toString() : ids.isEmpty() ? null : ids.getLast();
        if (id != null) {
            CloneLedger.remove(player, id); message(player, "Clone removed");
        }
    }

    public static void beginSelection(final ServerPlayer player) {
        final var state = new Selection();
        SELECTIONS.put(player, state);
        show(player, state);
    }

    public static void clearSelection(final ServerPlayer player) {
        SELECTIONS.remove(player);
    }

    public static void cycle(final ServerPlayer player) {
        final var state = SELECTIONS.computeIfAbsent(player, ignored -> new Selection());
        // Steps through the first three Order constants, wraps to ordinal 0, and drops the
        // selected clone.
        state.order = DuplicationClone.Order.values()[(state.order.ordinal() + 1) % 3];
        state.clone = null; show(player, state);
    }

    private static void show(final ServerPlayer player, final Selection state) {
        // The clone number appears only while the selected clone is loaded.
        final var clone = state.clone == null ? null : CloneLedger.loaded(player.level(), state.clone.toString());
        message(player, state.order.name() + (clone == null ? "" : " · Clone " + clone.number()));
    }

    public static void command(final ServerPlayer player) {
        if (!active(player) || !unlocked(player, "coordinated_command_dummy")) return;
        final var state = SELECTIONS.computeIfAbsent(player, ignored -> new Selection());
        final var aimed = target(player, 64.0);
        // Aiming at an owned clone within 32 blocks (1024 is 32 squared) selects it. In ATTACK
        // mode this selection is the whole action, and the next use must aim at the target.
        if (aimed instanceof DuplicationClone clone && clone.isOwnedBy(player) && player.distanceToSqr(clone) <= 1024.0) {
            state.clone = clone.getUUID();
            if (state.order == DuplicationClone.Order.ATTACK) {
                show(player, state); return;
            }
        }
        // ATTACK needs a target that is not one of the player's clones, so a miss, or a clone
        // beyond 32 blocks, stops here.
        if (state.order == DuplicationClone.Order.ATTACK
                && (aimed == null || aimed instanceof DuplicationClone clone && clone.isOwnedBy(player))) {
            message(player, "Select a clone, then aim at a target"); return;
        }
        var obeyed = 0;
        for (final var id : CloneLedger.ids(player.level(), player.getUUID())) {
            final var clone = CloneLedger.loaded(player.level(), id);
            if (player.isShiftKeyDown()) {
                // Sneaking sends the order through the ledger to every owned id, loaded or not,
                // and passes the aimed entity whatever the order. ATTACK is withheld when the
                // target is the player, an ally, or one of the player's tamed animals.
                if (state.order == DuplicationClone.Order.ATTACK && (aimed == player || player.isAlliedTo(aimed)
                        || aimed instanceof TamableAnimal pet && pet.isOwnedBy(player))) continue;
                CloneLedger.command(player, id, state.order, aimed); obeyed++;
            } else if (clone != null && clone.level() == player.level() && (player.isShiftKeyDown()
                    || state.clone != null && id.equals(state.clone.toString()) && player.distanceToSqr(clone) <= 1024.0)
                    && (state.order != DuplicationClone.Order.ATTACK || clone.wantsToAttack(aimed, player))) {
                // Without sneaking, only the selected clone obeys, and only if it is loaded in the
                // player's level, within 32 blocks and, for ATTACK, willing to attack.
                clone.command(state.order, state.order == DuplicationClone.Order.ATTACK ? aimed : null); obeyed++;
            }
        }
        // When no clone obeys, the player is told to aim at a clone. Otherwise the message gives
        // the order and a count, such as "FOLLOW · 2 clones".
        if (obeyed == 0) message(player, "Aim at one of your clones");
        else message(player, state.order.name() + " · " + obeyed + " clone" + (obeyed == 1 ? "" : "s"));
    }
}
