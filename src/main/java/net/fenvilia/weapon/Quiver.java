/*
 * Defines worn ammunition carriers in two kinds, each tied to a Curios slot identifier, an item
 * name and a power id. A carrier keeps six stacks in the container data component and its chosen
 * slot index in a separate component. contents, selected, ammo, cycle and consumed re-read that
 * container each time, and store checks a six-stack list before writing it back. A
 * projectile-lookup listener hands the selected arrow of a worn arrow carrier to any projectile
 * weapon that supports it. Equipping a carrier in its kind's slot attaches the kind's power to the
 * stack.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.hand.HandContext;
import net.threetag.palladium.component.ItemPowers;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.entity.PlayerSlot;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.registry.PalladiumRegistryKeys;
import net.threetag.palladium.util.PalladiumHolderSet;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** The worn ammunition carriers. An equipped carrier supplies its selected ammunition to matching
 *  weapons; using it opens a six-slot menu for restocking and manual selection. */
public final class Quiver extends Item implements ICurioItem {
    /**
     * The codec range of SELECTED, the size of the contents list and the size check in store all
     * depend on this count.
     */
    public static final int SLOTS = 6;

    /**
     * slot is the Curios slot identifier and item is the registry path; source is a negative value
     * that differs between the two kinds.
     */
    public enum Kind {
        ARROWS("back", "quiver", -1),
        BULLETS("body", "bullet_belt", -2);

        public final String slot, item;
        public final int source;

        Kind(String slot, String item, int source) {
            this.slot = slot;
            this.item = item;
            this.source = source;
        }

        /**
         * The power id is built from the item name; BULLETS, for example, gives
         * fenvilia:items/bullet_belt.
         */
        public Identifier power() {
            return Identifier.parse("fenvilia:items/" + item);
        }
    }

    public static Kind kind(ItemStack stack) {
        // Any stack that is not a carrier counts as ARROWS, so the arrow rules apply to it.
        return stack.getItem() instanceof Quiver carrier ? carrier.kind : Kind.ARROWS;
    }

    public static final Identifier POWER = Identifier.parse("fenvilia:items/quiver");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("fenvilia");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * Stored and synced as a plain index; the persistent codec rejects values outside 0..5.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SELECTED =
            COMPONENTS.registerComponentType("quiver_slot", b -> b.persistent(Codec.intRange(0, SLOTS - 1))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Each part holds a 24-bit RGB value, or -1 when that part has never been dyed.
     */
    public record TrimColors(int rim, int straps) {
        public static final TrimColors DEFAULT = new TrimColors(-1, -1);
        public static final Codec<TrimColors> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(-1, 0xFFFFFF).optionalFieldOf("rim", -1).forGetter(TrimColors::rim),
                Codec.intRange(-1, 0xFFFFFF).optionalFieldOf("straps", -1).forGetter(TrimColors::straps)
        ).apply(i, TrimColors::new));
    }

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TrimColors>> TRIM =
            COMPONENTS.registerComponentType("quiver_trim_colors", b -> b
                    .persistent(TrimColors.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodec(TrimColors.CODEC)));
    /**
     * These must follow ITEMS and SELECTED in declaration order, because carrier() uses both while
     * the class initializes.
     */
    public static final DeferredItem<Quiver> ITEM = carrier(Kind.ARROWS);
    public static final DeferredItem<Quiver> BELT = carrier(Kind.BULLETS);
    private final Kind kind;

    private static DeferredItem<Quiver> carrier(Kind kind) {
        // Every carrier stacks to 1 and starts with an empty container and slot 0 selected.
        return ITEMS.registerItem(kind.item, p -> new Quiver(p
                .stacksTo(1)
                .component(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .component(SELECTED, 0), kind));
    }

    private Quiver(Item.Properties p, Kind kind) {
        super(p);
        this.kind = kind;
    }

    /**
     * The deferred registers go on the mod bus passed in; the projectile listener goes on the game
     * bus.
     */
    public static void register(net.neoforged.bus.api.IEventBus bus) {
        ITEMS.register(bus);
        COMPONENTS.register(bus);
        QuiverMenu.register(bus);
        QuiverDyeRecipe.register(bus);
        NeoForge.EVENT_BUS.addListener((LivingGetProjectileEvent event) -> {
            ItemStack weapon = event.getProjectileWeaponItemStack();
            // The override only happens for a ProjectileWeaponItem, a worn arrow carrier and
            // selected ammo that the weapon's supported-projectile predicate accepts; in every
            // other case the event keeps its own choice.
            if (!(weapon.getItem() instanceof ProjectileWeaponItem bow)) return;
            ItemStack stack = worn(event.getEntity());
            if (stack.isEmpty()) return;
            ItemStack arrow = ammo(stack);
            if (!arrow.isEmpty() && bow.getAllSupportedProjectiles(weapon).test(arrow))
                event.setProjectileItemStack(arrow);
        });
    }

    public static ItemStack worn(LivingEntity entity) {
        return worn(entity, Kind.ARROWS);
    }

    /**
     * Returns ItemStack.EMPTY when the entity has no Curios inventory, no slot with this
     * identifier or no carrier of this kind in it.
     */
    public static ItemStack worn(LivingEntity entity, Kind kind) {
        // Scan every stack in the kind's Curios slot and return the first carrier of that kind.
        return CuriosApi.getCuriosInventory(entity)
                .flatMap(h -> h.getStacksHandler(kind.slot))
                .map(h -> {
                    for (int i = 0; i < h.getStacks().getSlots(); i++) {
                        ItemStack stack = h.getStacks().getStackInSlot(i);
                        if (stack.getItem() instanceof Quiver carrier && carrier.kind == kind)
                            return stack;
                    }
                    return ItemStack.EMPTY;
                })
                .orElse(ItemStack.EMPTY);
    }

    public static boolean accepts(ItemStack stack) {
        // An arrow must both carry the arrows tag and be an ArrowItem; tagged items of other
        // classes are refused.
        return !stack.isEmpty() && stack.is(ItemTags.ARROWS) && stack.getItem() instanceof ArrowItem;
    }

    /**
     * Bullets count as accepted when WeaponService recognises them, whatever their tag.
     */
    public static boolean accepts(ItemStack stack, Kind kind) {
        return kind == Kind.ARROWS
                ? accepts(stack)
                : !stack.isEmpty() && WeaponService.bullet(stack).isPresent();
    }

    public static NonNullList<ItemStack> contents(ItemStack stack) {
        // The list always has six entries, padded with EMPTY, even when the component is missing
        // or holds fewer stacks.
        NonNullList<ItemStack> list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(list);
        return list;
    }

    public static void store(ItemStack stack, List<ItemStack> items) {
        // The size check and every item check run before anything is written, so invalid input
        // throws and leaves the stack unchanged.
        if (items.size() != SLOTS) throw new IllegalArgumentException("Quiver requires six slots");
        for (ItemStack item : items) {
            if (!item.isEmpty() && (!accepts(item, kind(stack)) || item.getCount() > item.getMaxStackSize()))
                throw new IllegalArgumentException("Invalid ammunition carrier contents");
        }
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    public static int selected(ItemStack stack) {
        return selected(stack, contents(stack));
    }

    private static int selected(ItemStack stack, List<ItemStack> items) {
        // The stored index is clamped in case the component holds an out-of-range value.
        int slot = Math.clamp(stack.getOrDefault(SELECTED, 0), 0, SLOTS - 1);
        if (accepts(items.get(slot), kind(stack))) return slot;
        // When the stored slot holds no usable ammo, the scan moves forward and wraps. With stored
        // slot 4, slots 4 and 5 empty and arrows in slot 1, the scan tries 5, then 0, then 1, and
        // returns 1.
        for (int i = 1; i < SLOTS; i++) {
            int next = (slot + i) % SLOTS;
            if (accepts(items.get(next), kind(stack))) return next;
        }
        // If no slot holds usable ammo, the clamped stored slot is returned even though it may be
        // empty.
        return slot;
    }

    public static ItemStack ammo(ItemStack stack) {
        NonNullList<ItemStack> items = contents(stack);
        // May return an empty stack; callers check isEmpty.
        return items.get(selected(stack, items));
    }

    public static int cycle(ItemStack stack) {
        NonNullList<ItemStack> items = contents(stack);
        int slot = selected(stack, items);
        // The loop runs up to SLOTS inclusive, so when the current slot is the only usable one, i
        // == 6 wraps back to it and it stays selected.
        for (int i = 1; i <= SLOTS; i++) {
            int next = (slot + i) % SLOTS;
            if (accepts(items.get(next), kind(stack))) {
                stack.set(SELECTED, next);
                return next;
            }
        }
        // Reached only when no slot is usable; SELECTED is not written then.
        return slot;
    }

    /**
     * Only the worn arrow carrier is looked at, and only on the server.
     */
    public static void consumed(LivingEntity shooter, ItemStack original, int count) {
        if (count <= 0 || shooter.level().isClientSide()) return;
        ItemStack stack = worn(shooter);
        if (stack.isEmpty()) return;
        NonNullList<ItemStack> items = contents(stack);
        int slot = selected(stack, items);
        ItemStack selected = items.get(slot);
        // Ammo is removed only if the selected stack matches original in item and components and
        // has at least count items; otherwise the carrier is left unchanged.
        if (ItemStack.isSameItemSameComponents(selected, original) && selected.getCount() >= count) {
            selected.shrink(count);
            store(stack, items);
        }
    }

    public static void open(Player player, int source) {
        if (!(player instanceof ServerPlayer server)) return;
        // QuiverMenu resolves the numeric source to a stack; anything that is not a carrier opens
        // nothing.
        ItemStack stack = QuiverMenu.source(player, source);
        if (!(stack.getItem() instanceof Quiver)) return;
        // The source is written into the open buffer, so the client-side menu can resolve the same
        // stack.
        server.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new QuiverMenu(id, inventory, source), stack.getHoverName()),
                buf -> buf.writeVarInt(source));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client, open returns at once because the player is not a ServerPlayer; SUCCESS is
        // still returned on both sides.
        open(player, HandContext.inventorySlot(player, hand));
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean canFitInsideContainerItems() {
        // The carrier reports that it cannot be put inside other container items.
        return false;
    }

    @Override
    public void onEquip(SlotContext context, ItemStack previous, ItemStack stack) {
        equip(context, stack);
    }

    /**
     * Re-runs equip when the curio's state changes, so the power check also happens then.
     */
    public void onStateChange(SlotContext context, ItemStack previous, ItemStack stack) {
        equip(context, stack);
    }

    private static void equip(SlotContext context, ItemStack stack) {
        Kind kind = kind(stack);
        LivingEntity entity = context.entity();
        // A carrier sitting in a slot other than its kind's gets no power.
        if (entity.level().isClientSide() || !context.identifier().equals(kind.slot)) return;
        // getOrThrow throws if the kind's power is not in the power registry.
        Holder.Reference<Power> power = entity.registryAccess()
                .lookupOrThrow(PalladiumRegistryKeys.POWER)
                .getOrThrow(ResourceKey.create(PalladiumRegistryKeys.POWER, kind.power()));
        PlayerSlot slot = PlayerSlot.getCuriosSlot(kind.slot);
        ItemPowers existing = stack.get(PalladiumDataComponents.Items.POWERS.get());
        // Returning early when the power is already present avoids rewriting the component and
        // marking the handler dirty every time.
        if (existing != null && existing.contains(slot, power)) return;
        // The whole POWERS component is replaced by a single map from this slot to this power.
        stack.set(PalladiumDataComponents.Items.POWERS.get(), new ItemPowers(
                Map.of(slot, PalladiumHolderSet.direct(HolderSet.direct(power)))));
        EntityPowerHandler handler = PowerUtil.getPowerHandler(entity);
        // The handler can be null for an entity without powers; in that case only the stack is
        // updated.
        if (handler != null) handler.markDirty();
    }
}
