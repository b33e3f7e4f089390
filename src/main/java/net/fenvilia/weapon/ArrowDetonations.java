/*
 * Keeps per-level, per-owner sets of special arrows and arms them when their owner starts
 * crouching. track and forget add and remove arrows, and trigger arms one owner's arrows, nearest
 * first. register wires the event listeners. These detect the crouch, keep each owner to one live
 * grapple per level, scale projectile damage from these arrows, and clear state on level unload or
 * server stop.
 */
package net.fenvilia.weapon;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Owner-scoped detonation registry. */
public final class ArrowDetonations {
    /**
     * Keyed by level identity; each owner UUID maps to that owner's tracked arrows.
     */
    private static final Map<ServerLevel, Map<UUID, Set<SpecialArrow>>> CHARGES =
            new IdentityHashMap<>();
    /**
     * Stores the last seen crouch state per player, used to detect the moment crouching starts;
     * weak keys let player objects be collected.
     */
    private static final Map<Player, Boolean> CROUCHING = new WeakHashMap<>();
    /**
     * Holds at most one grapple arrow per owner per level.
     */
    private static final Map<ServerLevel, Map<UUID, SpecialArrow>> GRAPPLES =
            new IdentityHashMap<>();

    private ArrowDetonations() {
    }

    static void track(SpecialArrow arrow) {
        // Arrows without a charge owner are never tracked.
        if (!(arrow.level() instanceof ServerLevel level) || arrow.chargeOwner() == null) {
            return;
        }
        CHARGES.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(arrow.chargeOwner(), ignored -> new HashSet<>()).add(arrow);
    }

    static void forget(SpecialArrow arrow) {
        if (!(arrow.level() instanceof ServerLevel level)) {
            return;
        }
        var grapples = GRAPPLES.get(level);
        if (grapples != null) {
            // Removes the entry only if it still points at this arrow, so forgetting an older
            // grapple does not drop its replacement.
            grapples.remove(arrow.chargeOwner(), arrow);
            if (grapples.isEmpty()) {
                GRAPPLES.remove(level);
            }
        }
        var byOwner = CHARGES.get(level);
        if (byOwner == null) {
            return;
        }
        var charges = byOwner.get(arrow.chargeOwner());
        if (charges != null) {
            charges.remove(arrow);
            // Empty sets and maps are pruned, so nothing lingers for a level once its arrows are
            // gone.
            if (charges.isEmpty()) {
                byOwner.remove(arrow.chargeOwner());
            }
        }
        if (byOwner.isEmpty()) {
            CHARGES.remove(level);
        }
    }

    public static int trigger(Player owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return 0;
        }
        var byOwner = CHARGES.get(level);
        if (byOwner == null) {
            return 0;
        }
        var charges = byOwner.get(owner.getUUID());
        if (charges == null) {
            return 0;
        }
        var armed = 0;
        var skipGrapple = false;
        // Iterates a sorted copy, nearest to the owner first, so changes to the set during arming
        // do not disturb the loop.
        for (var arrow : charges.stream().sorted(Comparator.comparingDouble(owner::distanceToSqr)).toList()) {
            var grapple = arrow.payload().kind().equals("grapple");
            // Once one grapple has armed, later grapples are skipped; removed arrows are ignored.
            if (grapple && skipGrapple || arrow.isRemoved()) {
                continue;
            }
            if (arrow.arm()) {
                armed++;
                skipGrapple |= grapple;
            }
        }
        // Counts only the arrows whose arm call succeeded.
        return armed;
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            if (!(event.getLevel() instanceof ServerLevel level)
                    || !(event.getEntity() instanceof SpecialArrow arrow)
                    || !arrow.payload().kind().equals("grapple") || arrow.chargeOwner() == null) {
                return;
            }
            var previous = GRAPPLES.computeIfAbsent(level, ignored -> new HashMap<>())
                    .put(arrow.chargeOwner(), arrow);
            // A newer grapple for the same owner replaces the old one, which is discarded if still
            // present.
            if (previous != null && previous != arrow && !previous.isRemoved()) {
                previous.discard();
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            var player = event.getEntity();
            if (player.level().isClientSide()) {
                return;
            }
            var crouching = player.isShiftKeyDown();
            var previous = CROUCHING.put(player, crouching);
            // Triggers only on the tick crouching starts; a missing previous entry counts as not
            // crouching, and holding crouch does not repeat the trigger.
            if (crouching && !Boolean.TRUE.equals(previous) && player.isAlive() && !player.isSpectator()) {
                trigger(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            CHARGES.remove(event.getLevel());
            GRAPPLES.remove(event.getLevel());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            CHARGES.clear();
            GRAPPLES.clear();
            CROUCHING.clear();
        });
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            var source = event.getSource().getDirectEntity();
            if (source instanceof SpecialArrow arrow
                    && event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
                // Projectile damage whose direct source is a special arrow is scaled by its
                // payload's multiplier, so 6 at 1.5 becomes 9.
                event.setAmount((float) (event.getAmount() * arrow.payload().damageMultiplier()));
            }
        });
    }

}
