/*
 * Manages a weapons-ready mode, stored as a persistent, network-synced boolean component on the
 * chest stack, and handles mask and mode key presses from the chest power's armor selector. The
 * available method gathers every condition under which the suit can act, and active adds the READY
 * flag on top. Toggling flips the flag and pushes the change to the client. Key confirmations are
 * rate-limited per server player through NEXT, which is cleared when the server stops. The light
 * helpers give an active, non-heavy suit the colour of its owned AI identity.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class SuitArmorModes {
    private static final DeferredRegister.DataComponents TYPES =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    public static final Supplier<DataComponentType<Boolean>> READY = TYPES.registerComponentType(
            "exosuit_weapons_ready", builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
    /**
     * Holds the game time at which each player may trigger another confirmed key. Its weak keys
     * let entries for discarded player objects be collected.
     */
    private static final Map<ServerPlayer, Long> NEXT = new WeakHashMap<>();

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> NEXT.clear());
    }

    public static boolean available(LivingEntity entity) {
        return entity != null && entity.isAlive() && !entity.isSpectator()
                && (SuitModels.mark6(entity.getItemBySlot(EquipmentSlot.CHEST))
                || SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST)))
                && SuitEnergy.powered(entity) && !SuitWear.fitting(entity)
                && !DressingMotion.active(entity) && !SuitIcing.blocked(entity) && !SuitEnergy.disabled(entity)
                && !entity.hasEffect(SerumEffects.FROZEN) && !StasisControl.itemsBlocked(entity)
                && !PreventActionsAbility.blocked(entity);
    }

    public static boolean active(LivingEntity entity) {
        return available(entity)
                && entity.getItemBySlot(EquipmentSlot.CHEST).getOrDefault(READY.get(), false);
    }

    public static boolean toggle(ServerPlayer player) {
        if (!available(player)) return false;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        chest.set(READY.get(), !chest.getOrDefault(READY.get(), false));
        // Marking the inventory changed and broadcasting sends the flipped component to the
        // client's menu.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    public static void confirmed(LivingEntity entity, AbilityInstance<?> selector, String key) {
        if (!(entity instanceof ServerPlayer player) || !available(player)
                || !selector.isEnabled()) return;
        PowerInstance chestPower = SuitModels.powerForPart(player, 1);
        // Only accepts the selector that is this player's chest-power armor ability, and ignores
        // any other instance that calls in.
        if (chestPower == null || AbilityLookup.get(chestPower, "armor") != selector) return;
        long now = player.level().getGameTime();
        // Players with no entry default to Long.MIN_VALUE, so their first press always passes.
        if (now < NEXT.getOrDefault(player, Long.MIN_VALUE)) return;
        // The mask key flips the mask's open state, weapon_mode toggles READY, and any other key
        // is refused. The && keeps toggle from running for any key other than weapon_mode.
        boolean accepted = key.equals("mask") ? SuitParts.mask(player, !SuitParts.maskOpen(player))
                : key.equals("weapon_mode") && toggle(player);
        // Only accepted presses start the cooldown: a press at game time 100 blocks further
        // presses until 105.
        if (accepted) NEXT.put(player, now + 5L);
    }

    public static int light(LivingEntity entity, int fallback) {
        return entity != null && !SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST)) && active(entity)
                ? glowLight(entity) : fallback;
    }

    public static int glowLight(LivingEntity entity) {
        // The same constant is returned when there is no identity or the chip is not owned by the
        // wearer.
        if (entity == null) return 0x00ffffff;
        ItemStack chip = SuitAI.chip(entity);
        AIIdentity identity = chip.get(AIComponents.IDENTITY.get());
        return identity == null || !AIComponents.ownedBy(chip, entity.getUUID())
                ? 0x00ffffff : identity.color();
    }

    private SuitArmorModes() {
    }
}
