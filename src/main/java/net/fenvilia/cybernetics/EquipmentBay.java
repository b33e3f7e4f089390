/*
 * Keeps one item inside the lower-arm equipment bay implant on each side, "right" or "left", and
 * lets that item stand in for the hand's item while the bay is ready. On the server, a cache of
 * Entry objects per entity holds the live item and a saved copy. flush writes the item into the
 * implant's CONTAINER component only when it differs from the saved copy, then sync pushes a View
 * attachment to clients. Client-side reads of the item and the skin come from that synced View.
 * toggle and close drive the open flag, and event listeners close the bays and drop cache entries
 * on clone, logout, death and leaving a level.
 */
package net.fenvilia.cybernetics;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.condition.CyberneticInstalledCondition;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.power.hand.HandUseSystem;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

public final class EquipmentBay {
private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> LEGACY_SKIN = COMPONENTS.registerComponentType("equipment_bay_skin", b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
public static final Supplier<DataComponentType<Boolean>> SKIN = CyberneticItems.SKIN_COVER;
public static final String ITEM = "arm_lower_equipment_bay";
public static final String POWER = "fenvilia:cybernetics/cybernetics";

private EquipmentBay() {}

public static String slot(String side) { return "arm_lower_" + side; }
/**
 * The main hand maps to the player's main arm and the off hand to the opposite arm. For example, a
 * left-handed player's OFF_HAND maps to RIGHT, so the result is "right".
 */
public static String side(Player player, InteractionHand hand) { return (hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite()) == HumanoidArm.RIGHT ? "right" : "left"; }
/**
 * Checks only the id of whatever is installed in the arm slot, and gives false when nothing is
 * installed. operational below delegates to CyberneticInstalledCondition instead.
 */
public static boolean installed(LivingEntity entity, String side) {
    return RegistryPlayerData.installedCybernetic(entity, slot(side)).map(v -> v.id().equals(ITEM)).orElse(false);
}
public static boolean operational(LivingEntity entity, String side) {
    return new CyberneticInstalledCondition(slot(side), ITEM, true).test(DataContext.forEntity(entity));
}
public static boolean open(LivingEntity entity, String side) {
    // An attachment value of 1 means open; close writes 0.
    return (int) PlayerAttachments.get(entity, "fenvilia:equipment_bay/" + side + "/open") == 1;
}

/**
 * Reads the eased animation progress of the side's bay_<side>_extension ability, and gives 0 when
 * the entity has no instance of it.
 */
public static float progress(LivingEntity entity, String side, float partial) {
    AbilityInstance<?> ability = AbilityReference.parse(POWER + "#bay_" + side + "_extension").getInstance(entity);
    return ability == null ? 0 : ability.getAnimationTimerProgressEased(partial);
}

/**
 * Passing partial 1 and comparing against .999 means the extension animation must be essentially
 * finished, not merely started.
 */
public static boolean ready(LivingEntity entity, String side) {
    return operational(entity, side) && open(entity, side) && progress(entity, side, 1) >= .999f;
}
/**
 * Uses the hand of the active HandContext if there is one, else the main hand. Returns the side's
 * runtime ability instance only while that side is ready, otherwise null.
 */
public static AbilityInstance<?> instance(Player player) {
    HandContext context = HandContext.of(player);
    String side = side(player, context == null ? InteractionHand.MAIN_HAND : context.hand());
    return ready(player, side) ? AbilityReference.parse(POWER + "#bay_" + side + "_runtime").getInstance(player) : null;
}

public static boolean any(Player player) {
    // The VIEW check comes first, so entities without bay data skip both ready checks.
    return player.hasData(VIEW) && (ready(player, "right") || ready(player, "left"));
}

/**
 * implant is the exact stack the entry was built from; entry() compares it by reference. item is
 * the live contents, and saved is the last value written to the component, so that flush can skip
 * writes when nothing changed.
 */
private static final class Entry {
    final ItemStack implant;
    ItemStack item;
    ItemStack saved;
    Entry(ItemStack implant) {
        this.implant = implant;
        // Takes the first stored item, or an empty stack when the implant has no CONTAINER
        // component.
        this.item = implant.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyOne();
        this.saved = item.copy();
    }
}

/**
 * Client-visible snapshot of both bays. STREAM writes right, left, rightSkin, leftSkin in that
 * order, and decode must read them in the same order.
 */
public record View(ItemStack right, ItemStack left, boolean rightSkin, boolean leftSkin) {
    static final View EMPTY = new View(ItemStack.EMPTY, ItemStack.EMPTY, false, false);
    static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM = StreamCodec.of((buf, view) -> {
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, view.right);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, view.left);
        buf.writeBoolean(view.rightSkin);
        buf.writeBoolean(view.leftSkin);
    }, buf -> new View(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readBoolean(), buf.readBoolean()));
}

private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
public static final Supplier<AttachmentType<View>> VIEW = DATA.register("equipment_bay/view", () -> AttachmentType.builder(() -> View.EMPTY).sync(View.STREAM).build());
/**
 * Weak keys let removed entities be collected. The outer map is synchronized, while each inner
 * per-side HashMap is not.
 */
private static final Map<LivingEntity, Map<String, Entry>> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

/**
 * Returns null when no implant is stored in the side's slot, so callers treat that side as having
 * no bay.
 */
private static Entry entry(LivingEntity entity, String side) {
    ItemStack implant = CyberneticItems.stored(entity, slot(side));
    if (implant.isEmpty()) return null;
    Map<String, Entry> map = CACHE.computeIfAbsent(entity, key -> new HashMap<>());
    Entry entry = map.get(side);
    // A different implant stack instance means the cached contents are stale
    if (entry == null || entry.implant != implant) map.put(side, entry = new Entry(implant));
    return entry;
}

public static ItemStack item(LivingEntity entity, String side) {
    // Clients hold no cache and read the last synced View instead.
    if (entity.level().isClientSide()) {
        View view = entity.getData(VIEW);
        return side.equals("right") ? view.right : view.left;
    }
    Entry entry = entry(entity, side);
    return entry == null ? ItemStack.EMPTY : entry.item;
}
/**
 * Returns the bay item only when the bay data exists and the side is ready; otherwise it returns
 * the real inventory stack for that hand.
 */
public static ItemStack effective(Player player, InteractionHand hand) {
    String side = side(player, hand);
    return player.hasData(VIEW) && ready(player, side) ? item(player, side) : raw(player, hand);
}
public static ItemStack raw(Player player, InteractionHand hand) {
    // Slot 40 is the offhand slot
    return player.getInventory().getItem(hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40);
}
/**
 * Silently does nothing when no implant is stored; otherwise it replaces the live item and
 * persists it right away through flush.
 */
public static void set(Player player, String side, ItemStack stack) {
    Entry entry = entry(player, side);
    if (entry != null) {
        entry.item = stack;
        flush(player, side);
    }
}
public static void flush(LivingEntity entity, String side) {
    // Only the server writes components and syncs.
    if (entity.level().isClientSide()) return;
    Map<String, Entry> map = CACHE.get(entity);
    // Runs when this side has a cache entry or an implant is installed, so sync still runs for a
    // freshly installed bay that has no entry yet.
    if ((map != null && map.containsKey(side)) || installed(entity, side)) {
    Entry entry = map == null ? null : map.get(side);
    // Example: the live item goes from empty to a stack, matches fails, the component is rewritten
    // and saved becomes a copy. A second flush with no change skips the write.
    if (entry != null && !ItemStack.matches(entry.item, entry.saved)) {
        entry.implant.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(entry.item)));
        entry.saved = entry.item.copy();
    }
    sync(entity);
    }
}
private static void sync(LivingEntity entity) {
    View old = entity.getData(VIEW);
    // A side without an installed bay always shows an empty stack.
    ItemStack rightStack = installed(entity, "right") ? item(entity, "right") : ItemStack.EMPTY;
    ItemStack leftStack = installed(entity, "left") ? item(entity, "left") : ItemStack.EMPTY;
    boolean rightSkinOn = skin(entity, "right");
    boolean leftSkinOn = skin(entity, "left");
    // Mirrors each side's skin state into a PlayerAttachments value of 1 or 0, and writes only
    // when that value differs.
    for (String side : List.of("right", "left")) {
        int value = skin(entity, side) ? 1 : 0;
        if ((int) PlayerAttachments.get(entity, "fenvilia:equipment_bay/" + side + "/skin") != value)
            PlayerAttachments.set(entity, "fenvilia:equipment_bay/" + side + "/skin", value);
    }
    // The View is replaced only when something differs, which avoids resending an unchanged
    // attachment. Storing copies keeps later in-place edits of the live stacks detectable against
    // old.
    if (!ItemStack.matches(rightStack, old.right) || !ItemStack.matches(leftStack, old.left) || rightSkinOn != old.rightSkin || leftSkinOn != old.leftSkin) entity.setData(VIEW, new View(rightStack.copy(), leftStack.copy(), rightSkinOn, leftSkinOn));
}

public static boolean skin(LivingEntity entity, String side) {
    if (entity.level().isClientSide()) {
        View view = entity.getData(VIEW);
        return side.equals("right") ? view.rightSkin : view.leftSkin;
    }
    return CyberneticItems.skinCover(CyberneticItems.stored(entity, slot(side)));
}

/**
 * Does nothing if the side isn't operational or actions are blocked. Closing goes through close so
 * that hand use is cancelled and the contents are flushed; opening only sets the flag.
 */
public static void toggle(Player player, String side) {
    if (!operational(player, side) || PreventActionsAbility.blocked(player)) return;
    player.stopUsingItem();
    boolean on = !open(player, side);
    if (!on) close(player, side);
    else PlayerAttachments.set(player, "fenvilia:equipment_bay/" + side + "/open", 1);
    SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:equipment_bay_" + (on ? "open" : "close")));
    // A null player passes no player to exclude. The pitch is 1.15 when opening and .85 when
    // closing.
    player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, net.minecraft.sounds.SoundSource.PLAYERS, 1, on ? 1.15f : .85f);
}

public static void close(LivingEntity entity, String side) {
    // Cancels hand-use source 2 when this side is the main arm, and source 3 otherwise.
    if (entity instanceof Player user) HandUseSystem.cancelSource(user, side(user, InteractionHand.MAIN_HAND).equals(side) ? 2 : 3);
    // Stops item use only when the hand in use maps to the bay being closed.
    if (entity instanceof Player player && player.isUsingItem() && side(player, player.getUsedItemHand()).equals(side)) player.stopUsingItem();
    PlayerAttachments.set(entity, "fenvilia:equipment_bay/" + side + "/open", 0);
    flush(entity, side);
}

/**
 * Server-side upkeep for one side. A removed bay is closed if it is still open, and an installed
 * bay closes when it stops being operational or the entity dies. Either way the contents are
 * flushed and synced.
 */
public static void tick(LivingEntity entity, String side) {
    if (entity.level().isClientSide()) return;
    if (!installed(entity, side)) {
        if (open(entity, side)) close(entity, side);
        return;
    }
    if ((!operational(entity, side) || !entity.isAlive()) && open(entity, side)) close(entity, side);
    flush(entity, side);
}
/**
 * Slots without the arm_lower_ prefix are ignored. For "arm_lower_left", substring(10) gives
 * "left". The bay is closed and flushed before its entry is dropped, so the next access rebuilds
 * it from the implant.
 */
public static void forget(LivingEntity entity, String slot) {
    if (slot.startsWith("arm_lower_")) {
        // Strip the "arm_lower_" prefix to get the side
        String side = slot.substring(10);
        close(entity, side);
        Map<String, Entry> map = CACHE.get(entity);
        if (map != null) map.remove(side);
    }
}

/**
 * Returns null when a HandContext is already active or no bay is ready. Otherwise the context
 * reads hands through effective, writes to the bay when the side is ready or else to the selected
 * slot or offhand slot 40, and flushes both bays when it finishes.
 */
public static HandContext scope(Player player, InteractionHand hand, boolean melee, boolean mining) {
    if (HandContext.of(player) != null || !any(player)) return null;
    return HandContext.external(player, hand, melee, mining, h -> effective(player, h),
        (h, stack) -> {
            String side = side(player, h);
            if (ready(player, side)) set(player, side, stack);
            else player.getInventory().setItem(h == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40, stack);
        },
        () -> {
            flush(player, "right");
            flush(player, "left");
        });
}

/**
 * Registers the component, attachment and menu registries on the mod bus, and the gameplay
 * listeners on NeoForge.EVENT_BUS.
 */
public static void register(IEventBus bus) {
    COMPONENTS.register(bus);
    DATA.register(bus);
    NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
        // Closes both bays on the cloned player whenever bay data exists or either side is
        // installed.
        if (event.getEntity().hasData(VIEW) || installed(event.getEntity(), "right") || installed(event.getEntity(), "left")) {
            close(event.getEntity(), "right");
            close(event.getEntity(), "left");
        }
    });
    EquipmentBayMenu.register(bus);
    NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
        Player player = event.getEntity();
        // Skips the client, players without bay data, players whose ExtraHands count is non-zero,
        // and players with no ready bay.
        if (player.level().isClientSide() || !player.hasData(VIEW) || ExtraHands.count(player) != 0 || !any(player)) return;
        ExtraHands.tick(player);
        flush(player, "right");
        flush(player, "left");
    });
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
        close(event.getEntity(), "right");
        close(event.getEntity(), "left");
        // Both bays are closed before the cache entry is removed, so their flush can still use the
        // cached entries.
        CACHE.remove(event.getEntity());
    });
    NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
        // Only players have their bays closed on death.
        if (event.getEntity() instanceof Player player) {
            close(player, "right");
            close(player, "left");
        }
    });
    // Drops the cache entry of any living entity that leaves a level, so a later access rebuilds
    // it from the implant.
    NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, event -> { if (event.getEntity() instanceof LivingEntity living) CACHE.remove(living);
    });
}
}
