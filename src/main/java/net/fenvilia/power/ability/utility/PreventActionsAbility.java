/*
 * Blocks a living entity's ordinary actions by cancelling NeoForge events at highest priority
 * whenever blocked() reports a restraint. Those actions are item use, melee, block breaking and
 * placing, interactions and new projectiles. blocked() combines control restraints, stasis, being
 * held, pure-energy handlessness, effects tagged EFFECTS and enabled instances of this ability. A
 * thread-local marker, set by enterAbility and cleared by leaveAbility, lets projectiles and
 * damage produced inside ability code through. Separate helpers keyed to the HAND_CHANGES tag stop
 * client-side hotbar changes and container clicks that touch hand slots, and syncSelection lets an
 * authoritative selection change through.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.combat.TargetHoldAbility;
import net.fenvilia.power.electrokinesis.PureEnergy;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.spacetime.TemporalHistory;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class PreventActionsAbility extends Ability {
    /**
     * Holds the entity whose ability code is running on this thread, or null outside any ability.
     */
    private static final ThreadLocal<LivingEntity> ABILITY_SOURCE = new ThreadLocal<>();
    /**
     * Returns the previous marker so that nested ability calls can restore it. Pass that value to
     * leaveAbility once the ability code finishes, or the marker stays set and later projectiles
     * and melee from that entity skip the checks below.
     */
    public static LivingEntity enterAbility(LivingEntity entity) { LivingEntity previous = ABILITY_SOURCE.get(); ABILITY_SOURCE.set(entity); return previous; }
    public static void leaveAbility(LivingEntity previous) { ABILITY_SOURCE.set(previous); }
    /**
     * True only while the entity is the current ability source, so a null entity never counts as
     * an ability action.
     */
    private static boolean abilityAction(Entity entity) { return entity != null && ABILITY_SOURCE.get() == entity; }
    /**
     * Effects in this tag make blocked() true, and when one becomes applicable the entity's
     * current item use is stopped.
     */
    public static final TagKey<MobEffect> EFFECTS = TagKey.create(Registries.MOB_EFFECT, Identifier.parse("fenvilia:prevent_actions"));
    /**
     * Effects in this tag freeze hand-slot clicks and client-side hotbar selection, separately
     * from blocked().
     */
    public static final TagKey<MobEffect> HAND_CHANGES = TagKey.create(Registries.MOB_EFFECT, Identifier.parse("fenvilia:prevent_hand_changes"));
    /**
     * Set to true only inside syncSelection, so localSelectionBlocked lets that one selection
     * change pass.
     */
    private static final ThreadLocal<Boolean> AUTHORITATIVE_SELECTION = ThreadLocal.withInitial(() -> false);
    public static boolean handsBlocked(Entity entity) {
        return entity instanceof LivingEntity living && living.getActiveEffects().stream().anyMatch(e -> e.getEffect().is(HAND_CHANGES));
    }
    /**
     * Restricts only the client side; server-side selection changes are not refused here.
     */
    public static boolean localSelectionBlocked(Player player) {
        return player.level().isClientSide() && !AUTHORITATIVE_SELECTION.get() && handsBlocked(player);
    }
    /**
     * Saves and restores the previous flag so a nested call leaves the outer state as it was, and
     * the finally block resets it even if setSelectedSlot throws.
     */
    public static void syncSelection(Inventory inventory, int slot) {
        boolean previous = AUTHORITATIVE_SELECTION.get();
        AUTHORITATIVE_SELECTION.set(true);
        try { inventory.setSelectedSlot(slot); }
        finally { AUTHORITATIVE_SELECTION.set(previous); }
    }

    /**
     * A slot counts as a hand slot only when it belongs to the player's own inventory and is the
     * selected hotbar slot, inventory index 40, or a slot that ExtraHands.sourceSlot accepts.
     */
    public static boolean handSlot(Slot slot, Player player) {
        return slot.container == player.getInventory()
                && (slot.getContainerSlot() == player.getInventory().getSelectedSlot()
                || slot.getContainerSlot() == 40
                || ExtraHands.sourceSlot(player, slot.getContainerSlot()));
    }

    /**
     * Clicks that land directly on a hand slot are refused first, while negative or out-of-range
     * slot indexes skip that test. For SWAP the button is an inventory index, so it is compared
     * against the same hand indexes. Quick move, quick craft and pickup-all are refused outright
     * because they can move items across many slots at once, including hand slots.
     */
    public static boolean handClickBlocked(AbstractContainerMenu menu, int slot, int button, ContainerInput input, Player player) {
        if (!handsBlocked(player)) return false;
        if (slot >= 0 && slot < menu.slots.size() && handSlot(menu.getSlot(slot), player)) return true;
        return switch (input) {
            case SWAP -> button == player.getInventory().getSelectedSlot() || button == 40 || ExtraHands.sourceSlot(player, button);
            case QUICK_MOVE, QUICK_CRAFT, PICKUP_ALL -> true;
            default -> false;
        };
    }

    /**
     * Decodes only the shared ability fields, because the ability has no settings of its own.
     */
    public static final MapCodec<PreventActionsAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Ability.propertiesCodec(), Ability.stateCodec(), Ability.energyBarUsagesCodec())
            .apply(i, PreventActionsAbility::new));

    public PreventActionsAbility(AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
    }

    @Override public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.PREVENT_ACTIONS.get();
    }

    /**
     * Ends any item use already under way when the ability first ticks, instead of waiting for the
     * next use event.
     */
    @Override public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        entity.stopUsingItem();
    }

    /**
     * Checked in this order: the ITEMS control restraint, stasis item blocking, being held by
     * TargetHold, the handless pure-energy state, any effect in the EFFECTS tag, and finally an
     * enabled PreventActionsAbility. Null or non-living entities pass only the first two checks,
     * so they are blocked only by those.
     */
    public static boolean blocked(Entity entity) {
        if (ControlRestraints.has(entity, ControlRestraints.ITEMS)
                || StasisControl.itemsBlocked(entity)) return true;
        if (entity instanceof LivingEntity held
                && TargetHoldAbility.held(held)) return true;
        if (entity instanceof LivingEntity living) {
            if (PureEnergy.handless(living)) return true;
            for (MobEffectInstance effect : living.getActiveEffects()) {
                if (effect.getEffect().is(EFFECTS)) return true;
            }
            // Reached only when none of the earlier checks matched. It looks for an enabled
            // instance of this ability on the entity.
            return AbilityLookup.anyMatch(living, PreventActionsAbility.class, AbilityInstance::isEnabled);
        }
        return false;
    }

    /**
     * Each call adds another full set of listeners, so call it once. Most listeners run at HIGHEST
     * priority, so normal-priority handlers see the events already cancelled.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.RightClickBlock e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.RightClickItem e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.LeftClickBlock e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.EntityInteractSpecific e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.EntityInteract e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (AttackEntityEvent e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (BreakBlockEvent e) -> {
            // Breaks and placements replayed while TemporalHistory.applying() is true pass
            // through, so a restraint on the player does not stop a history replay.
            if (!TemporalHistory.applying() && blocked(e.getPlayer())) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (BlockEvent.EntityPlaceEvent e) -> {
            if (!TemporalHistory.applying() && blocked(e.getEntity())) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingEntityUseItemEvent.Start e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingEntityUseItemEvent.Tick e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        // Besides cancelling the release, stopUsingItem clears the use state so the item is not
        // left in mid-use.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingEntityUseItemEvent.Stop e) -> { if (blocked(e.getEntity())) { e.setCanceled(true); e.getEntity().stopUsingItem(); } });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ArrowLooseEvent e) -> { if (blocked(e.getEntity())) e.setCanceled(true); });
        // Runs at default priority and never cancels the effect. It only ends item use when the
        // incoming effect is in the EFFECTS tag.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Applicable e) -> { if (e.getEffectInstance().getEffect().is(EFFECTS)) e.getEntity().stopUsingItem(); });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (EntityJoinLevelEvent e) -> {
            // Only fresh server-side spawns are checked. Projectiles loaded from disk or already
            // in flight are untouched, and a projectile whose owner is the current ability source
            // is allowed.
            if (!TemporalHistory.applying() && !e.getLevel().isClientSide() && !e.loadedFromDisk()
                    && e.getEntity() instanceof Projectile projectile
                    && !abilityAction(projectile.getOwner()) && blocked(projectile.getOwner())) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingIncomingDamageEvent e) -> {
            DamageSource source = e.getSource();
            // Stops only direct melee. The attacker must be both the causing and the direct
            // entity, and the damage must be a player or mob attack. For example, an arrow hit has
            // the arrow as its direct entity, so it passes, and damage dealt inside ability code
            // passes too.
            if (source.getEntity() != null && !abilityAction(source.getEntity()) && source.getDirectEntity() == source.getEntity() && (source.is(DamageTypes.PLAYER_ATTACK)
                    || source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)) && blocked(source.getEntity())) e.setCanceled(true);
        });
    }

    /**
     * Supplies CODEC and the documentation text for this ability type.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<PreventActionsAbility> {
        @Override public MapCodec<PreventActionsAbility> codec() {
            return CODEC;
        }

        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, PreventActionsAbility> b,
                                               HolderLookup.Provider p) {
            b.setDescription("While enabled, blocks item use/release, melee, new item/AI projectiles, block breaking/placing and normal entity/block interactions. Also enabled immediately by effects in fenvilia:prevent_actions. Ability actions and projectiles emitted by native Palladium ability ticks remain allowed; existing projectiles stay in flight. No idle entity scans.");
        }
    }
}
