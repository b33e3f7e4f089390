/*
 * Tracks which living entities run an extra-hands ability and drives attacks through those hands.
 * ACTIVE maps an entity to the ability definition between enable and disable. POSES maps it to the
 * ability instance while the animation timer is above zero, so the hands stay visible while
 * retracting. Both maps hold weak keys and are pruned when an entity leaves a level, and
 * per-player runtime data lives in the synced HandState attachment. A mouse command from a client
 * reaches mouseInput, which finishes item use, ticks the hand systems, then picks one hand
 * round-robin to attack. attack ray-casts from the eyes and either hits an entity or records a
 * miss swing.
 */
package net.fenvilia.power.hand;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.combat.KineticStrikeAbility;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.event.RegisterMoLangQueriesEvent;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.registry.PalladiumRegistries;

/** Extra-hand system: active hand definitions, poses and per-hand attacks. */
public final class ExtraHands {
    public static final int IDLE = 0, SHIELD = 1, BOW = 2;
    private static final DeferredRegister<AbilitySerializer<?>> ABILITIES =
            DeferredRegister.create(PalladiumRegistries.ABILITY_SERIALIZER, "fenvilia");
    public static final Supplier<ExtraHandsAbility.Serializer> ABILITY =
            ABILITIES.register("extra_hands", ExtraHandsAbility.Serializer::new);
    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * HandState is created on first getData through HandState::new and synced to clients with its
     * stream codec.
     */
    public static final Supplier<AttachmentType<HandState>> STATE = DATA.register(
            "extra_hand_state", () -> AttachmentType.builder(HandState::new)
                    .sync(HandState.STREAM_CODEC).build());
    /** Non-owning ExtraHandsAbility index keyed by the owner. */
    private static final Map<LivingEntity, ExtraHandsAbility> ACTIVE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ExtraHands() {}

    /**
     * This must be given the mod event bus. It registers both deferred registers and the hand
     * network, then adds three listeners on the game bus.
     */
    public static void register(IEventBus bus) {
        ABILITIES.register(bus);
        DATA.register(bus);
        HandNetwork.register(bus);
        NeoForge.EVENT_BUS.addListener((RegisterMoLangQueriesEvent e) -> e.register(
                "extra_hands", HandPose.class, HandPose::new, b -> {
                    b.setDescription("Read-only extra-hand poses in degrees and bow support state.");
                    // Twelve rotation queries result: h0, h1, left and right, each crossed with x,
                    // y and z.
                    for (String h : new String[]{"h0", "h1", "left", "right"}) for (String a : new String[]{"x", "y", "z"})
                        b.add(h + "_" + a, "Additional hand rotation in degrees.");
                    b.add("extension", "Native eased extension/retraction progress, zero to one.");
                    b.add("right_extension", "Normal right-arm anatomy bias, released while a weapon model owns its grip.");
                    b.add("left_extension", "Normal left-arm anatomy bias, released while a weapon model owns its grip.");
                    for (String k : new String[]{"support", "support_left", "support_right"})
                        b.add(k, "One while the corresponding hand supports an item action, otherwise zero.");
                }));
        // Unfinished hand use is cancelled for players before both map entries are dropped, so an
        // entity that rejoins starts with no stale definition or pose.
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent e) -> {
            if (e.getEntity() instanceof LivingEntity p) {
                if (p instanceof Player player) cancel(player);
                ACTIVE.remove(p);
                POSES.remove(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent e) -> {
            // Attacks fired with no HandContext open, which include the vanilla main-hand path,
            // are cancelled while the main arm is reserved.
            if (HandContext.of(e.getEntity()) == null && mainReserved(e.getEntity())) e.setCanceled(true);
        });
    }

    /** Extra hands belong to the owning ability state, which may continue running after the player's key is released. */
    private static final Map<LivingEntity, AbilityInstance<?>> POSES =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void pose(LivingEntity e, AbilityInstance<?> ability) {
        // This is called every ability tick. Progress is sampled at partial 1, so the entry stays
        // until the retract animation fully ends, even after disable.
        if (ability.getAnimationTimerProgress(1) > 0) POSES.put(e, ability); else POSES.remove(e);
    }

    public static AbilityInstance<?> instance(LivingEntity e) { return POSES.get(e); }
    /**
     * Eased animation progress from zero to one, or 0 when the entity has no pose.
     */
    public static float extension(LivingEntity e, float partial) {
        AbilityInstance<?> pose = POSES.get(e); return pose == null ? 0 : pose.getAnimationTimerProgressEased(partial);
    }

    /**
     * Mobs with no definition keep base. Otherwise, for example, base 20 with factor 0.5 gives
     * ceil(10) = 10 ticks, and base 3 with factor 0.1 gives ceil(0.3) = 1; max keeps the interval
     * at least one tick.
     */
    public static int mobAttackInterval(LivingEntity entity, int base) {
        ExtraHandsAbility d = definition(entity);
        return d == null ? base : Math.max(1, (int) Math.ceil(base * d.mobAttackIntervalFactor));
    }

    /**
     * Sources 0 and 1 are extra hands. One is usable only if it exists and its hotbar slot is not
     * the selected slot, which the vanilla main hand already uses. Source 2 is the main-arm side
     * and 3 the opposite side. For a right-handed player, source 3 checks the left arm, which
     * needs both its upper and lower body-part attachments to be non-zero.
     */
    public static boolean available(Player p, int source) {
        if (source < 2) return source >= 0 && source < count(p)
                && state(p).hotbarSlot(source) != p.getInventory().getSelectedSlot();
        boolean left = (source == 2 ? p.getMainArm() : p.getMainArm().getOpposite()) == HumanoidArm.LEFT;
        String side = left ? "left" : "right";
        return (int) PlayerAttachments.get(p, "fenvilia:body_part/arm_upper_" + side) != 0
                && (int) PlayerAttachments.get(p, "fenvilia:body_part/arm_lower_" + side) != 0;
    }

    public static ExtraHandsAbility visualDefinition(LivingEntity p) {
        ExtraHandsAbility active = definition(p);
        AbilityInstance<?> pose = POSES.get(p);
        // While retracting after disable, only POSES holds an entry, so drawing falls back to that
        // instance's ability. pose is only fed from ExtraHandsAbility.tick, so the cast matches.
        return active != null ? active : pose != null ? (ExtraHandsAbility) pose.getAbility() : null;
    }

    public static ExtraHandsAbility definition(LivingEntity p) { return ACTIVE.get(p); }

    public static boolean sourceSlot(Player player, int slot) {
        ExtraHandsAbility d = definition(player);
        if (d == null) return false;
        // True when any defined hand is bound to this hotbar slot; false without a definition.
        for (ExtraHandsAbility.Hand hand : d.hands) if (hand.hotbarSlot() == slot) return true;
        return false;
    }

    public static int count(Player p) { ExtraHandsAbility d = definition(p); return d == null ? 0 : d.hands.size(); }
    /**
     * getData creates the attachment on first call, and owner(p) links it back to the player on
     * every access.
     */
    public static HandState state(Player p) { HandState inv = p.getData(STATE); inv.owner(p); return inv; }

    public static void enable(LivingEntity p, ExtraHandsAbility d) {
        ACTIVE.put(p, d);
        // Touching state here makes sure the attachment exists once the ability starts.
        if (p instanceof Player player) state(player);
    }

    public static void disable(LivingEntity p, ExtraHandsAbility definition) {
        // Only the definition that is currently active may disable it, so another definition's
        // lastTick cannot remove a newer one.
        if (ACTIVE.get(p) != definition) return;
        if (p instanceof Player player) {
            cancel(player);
            // Only the server marks the state changed; clients get the update through the
            // attachment sync.
            if (!p.level().isClientSide()) state(player).changed();
        }
        ACTIVE.remove(p);
    }

    public static void cancel(Player p) {
        // Players without the attachment return early, so calling cancel never creates it.
        if (!p.hasData(STATE)) return;
        // false finishes item use without releasing the item. On the client, weapons are also
        // stopped and the use, support and per-hand flags are reset for both extra hands.
        HandUseSystem.finish(p, false);
        if (p.level().isClientSide()) {
            HandState state = state(p);
            HandWeapons.stop(p, true);
            Arrays.fill(state.useActive, false);
            Arrays.fill(state.supportHands, -1);
            for (int hand = 0; hand < 2; hand++) state.stop(hand);
        }
    }

    /**
     * Source 2 is the main-arm side; it can only count as reserved while the player has extra
     * hands.
     */
    public static boolean mainReserved(Player p) { return count(p) > 0 && state(p).reserved(2); }

    public static ItemStack blocking(Player p) {
        // The condition parses as (no extra hands and no equipment bay) or actions blocked. In
        // that case there is nothing to report and null is returned; otherwise HandUseSystem
        // decides.
        return count(p) == 0 && !EquipmentBay.any(p)
                || PreventActionsAbility.blocked(p) ? null : HandUseSystem.blocking(p);
    }

    /**
     * Attack charge of a hand (-2 for the off hand): zero right after its swing,
     * one after {@code 20 / attackSpeed} ticks.
     */
    public static float attackScale(Player p, int slot, float partial) {
        HandState inv = state(p); double speed = p.getAttributeValue(Attributes.ATTACK_SPEED);
        // A zero or negative speed returns 0 before dividing. For example, speed 4 gives a 5-tick
        // cooldown, so 2.5 ticks after the swing the scale is 0.5.
        if (speed <= 0) return 0;
        return (float) Math.clamp((p.level().getGameTime() - (slot == -2 ? inv.offhandSwung : inv.swung[slot]) + partial) / (20 / speed), 0, 1);
    }

    public static void swung(Player p, int slot) {
        HandState inv = state(p);
        // Slot -2 records into the off hand's timestamp; every other slot is an extra-hand index
        // into swung.
        if (slot == -2) inv.offhandSwung = p.level().getGameTime(); else inv.swung[slot] = p.level().getGameTime();
    }

    /**
     * Every slot except -1 opens a HandContext, including the off hand at -2. It is closed when
     * the try block ends, whichever path is taken.
     */
    private static void attack(ServerPlayer p, int slot) {
        // The selected main hand (-1) attacks without an extra hand context.
        try (HandContext ignored = slot == -1 ? null : new HandContext(p, slot, true, false)) {
        HandState data = state(p); long now = p.level().getGameTime();
        // Each hand attempts at most once per game tick. The main and off hands both use slot < 0,
        // so they share primaryAttempt.
        if (slot < 0) {
            if (data.primaryAttempt == now) return; data.primaryAttempt = now;
        } else {
            if (data.attempted[slot] == now) return; data.attempted[slot] = now;
        }
        // The reach is clamped to between 0 and 16 blocks.
        double range = Math.clamp(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 0, 16);
        Vec3 from = p.getEyePosition(), delta = p.getLookAngle().scale(range);
        BlockHitResult block = p.level().clip(new ClipContext(from, from.add(delta),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 to = block.getLocation();
        // The entity search ends at the block hit and is limited to that squared distance, so
        // entities behind a wall are not struck. The player's box is stretched along the look
        // vector and grown by one block to gather candidates.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, from, to,
                p.getBoundingBox().expandTowards(delta).inflate(1), e -> e != p && e.isPickable() && e.isAlive(),
                from.distanceToSqr(to));
        if (hit != null) p.attack(hit.getEntity()); else {
            // On a miss, still report the swing and restart the hand's cooldown.
            KineticStrikeAbility.nonEntitySwing(p, block);
            // A miss with the off hand records offhandSwung through swung(-2), while a miss with
            // the main hand restarts vanilla's attack strength timer instead.
            if (slot != -1) swung(p, slot); else p.resetAttackStrengthTicker();
        }
        state(p).changed();
    }
}

    /** One-handed weapons that do not block attacks. */
    private static boolean weapon(ItemStack stack) {
        // Weapons that block attacks, and two-handed items, are left out, so shields and
        // two-handed gear never join the weapon-first rotation.
        return !stack.isEmpty() && stack.has(DataComponents.WEAPON)
                && !stack.has(DataComponents.BLOCKS_ATTACKS) && !HandUseSystem.twoHanded(stack);
    }

    public static void mouseInput(ServerPlayer player, int command) {
        // Nothing drives hands when the player has neither extra hands nor an equipment bay, or is
        // dead, a spectator or blocked; any ongoing use is cancelled instead.
        if (count(player) == 0 && !EquipmentBay.any(player) || !player.isAlive() || player.isSpectator()
                || PreventActionsAbility.blocked(player)) { cancel(player); return; }
        // RELEASE and CANCEL both finish item use; only RELEASE releases the item.
        if (command == HandNetwork.RELEASE || command == HandNetwork.CANCEL)
            HandUseSystem.finish(player, command == HandNetwork.RELEASE);
        // Hand state is refreshed before it is read, so the checks below see the current selection
        // and use flags.
        tick(player); HandState state = state(player);
        if (command == HandNetwork.ATTACK) {
            // Only one mouse attack is handled per game tick, however many packets arrive.
            if (state.mouseAttack == player.level().getGameTime()) return;
            state.mouseAttack = player.level().getGameTime();
            // total covers the vanilla main hand, the off hand and each extra hand; two extra
            // hands give total 4. This first pass only checks whether any eligible hand holds a
            // ready one-handed weapon.
            int total = count(player) + 2; boolean weapons = false;
            for (int index = 0; index < total; index++) {
                int source = index == 0 ? 2 : index == 1 ? 3 : index - 2;
                ItemStack stack = HandUseSystem.item(player, source);
                if (available(player, source) && weapon(stack) && !state.useActive[source] && !state.gunAiming[source] && !HandUseSystem.reserved(player, source)) weapons = true;
            }
            for (int n = 0; n < total; n++) {
                // Index 0 is the main hand (source 2, hand -1), index 1 the off hand (source 3,
                // hand -2), and index 2 onward are extra hands. Starting at nextWeapon, with total
                // 4 and nextWeapon 3 the order is 3, 0, 1, 2.
                int index = (state.nextWeapon + n) % total, hand = index == 0 ? -1 : index == 1 ? -2 : index - 2;
                ItemStack stack = HandUseSystem.item(player, index == 0 ? 2 : index == 1 ? 3 : hand);
                int source = index == 0 ? 2 : index == 1 ? 3 : index - 2;
                // Round-robin over the hands; while any weapon is ready, only weapons attack.
                if (available(player, source) && (!weapons || weapon(stack)) && !state.useActive[source] && !state.gunAiming[source] && !HandUseSystem.reserved(player, source)
                        && (hand != -1 || !mainReserved(player))) {
                    // The next click starts after the hand that attacked. The main hand is skipped
                    // while reserved, matching the cancel in the AttackEntityEvent listener.
                    state.nextWeapon = (index + 1) % total;
                    attack(player, hand);
                    // The vanilla hands also play their arm swing.
                    if (hand < 0) player.swing(hand == -1
                            ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
                    return;
                }
            }
        }
    }

    /**
     * A hotbar change only re-ticks players who have extra hands.
     */
    public static void selectionChanged(Player player) { if (count(player) > 0) tick(player); }
    public static void tick(Player player) {
        HandUseSystem.tick(player);
        HandWeapons.tick(player);
        // The server marks the state changed only when refresh reports a difference, so unchanged
        // ticks send no sync.
        if (!player.level().isClientSide() && state(player).refresh())
            state(player).changed();
    }
}
