// Stand-in for Minecraft's Item: only the members Fenvilia uses.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    /** A new stack of one of this item. */
    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** The item's translated name for the stack: "item.namespace.path". */
    public net.minecraft.network.chat.Component getName(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return net.minecraft.network.chat.Component.translatable(id == null ? "item.unregistered"
                : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    /** How fast the item mines the block; plain items mine at hand speed. */
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        // A tool component is ignored here; the game's item mines at the tool's speed and wears it
        // in mineBlock.
        return 1.0F;
    }

    /** The item mined a block; plain items (no tool) take no wear and report false. */
    public boolean mineBlock(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.level.block.state.BlockState state,
                             net.minecraft.core.BlockPos pos, net.minecraft.world.entity.LivingEntity miner) {
        return false;
    }

    /** The item's number in the item registry. */
    public static int getId(Item item) {
        return item == null ? 0 : net.minecraft.core.registries.BuiltInRegistries.ITEM.getId(item);
    }

    /** The item numbered {@code id}; air when there is none. */
    public static Item byId(int id) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.byId(id);
    }

    /** The item's registry entry. */
    public net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder() {
        // Throws for an item not yet registered; the game's item has its holder from construction.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this)).orElseThrow();
    }
    /** How the item is held while used: food is eaten; plain items have no use animation. */
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return stack.has(net.minecraft.core.component.DataComponents.FOOD) ? ItemUseAnimation.EAT : ItemUseAnimation.NONE;
    }

    /** How many ticks the item can be used for: food takes 32 to eat; items without a use have none. */
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        return stack.has(net.minecraft.core.component.DataComponents.FOOD) ? 32 : 0;
    }
    /** Whether the item may be stored inside container items such as bundles and shulker boxes. */
    public boolean canFitInsideContainerItems() {
        return true;
    }

    /** The use ran its time; the stack the hand holds afterwards: food feeds a player and one is eaten; plain items stay as they are. */
    public ItemStack finishUsingItem(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user) {
        net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food == null) return stack;
        if (user instanceof net.minecraft.world.entity.player.Player player) player.getFoodData().eat(food.nutrition(), food.saturation());
        stack.consume(1, user);
        return stack;
    }

    /** The user let go of the item before its time ran out; plain items do nothing. Whether anything was done. */
    public boolean releaseUsing(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user, int timeLeft) {
        return false;
    }

    /** Using the item on a block; passes by default. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Using the item in the air; passes by default. */
    /**
     * Food is eaten by a hungry player (by any where it can always be eaten, or in creative). As the game does
     * for a swappable wearable: it goes on, and what was worn before comes into the hand.
     */
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food != null) {
            if (!player.isCreative() && !food.canAlwaysEat() && player.getFoodData().getFoodLevel() >= 20) return net.minecraft.world.InteractionResult.PASS;
            player.startUsingItem(hand);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        net.minecraft.world.item.equipment.Equippable equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
        if (equippable == null || !equippable.swappable()) return net.minecraft.world.InteractionResult.PASS;
        ItemStack worn = player.getItemBySlot(equippable.slot());
        player.setItemSlot(equippable.slot(), stack.copy());
        player.setItemInHand(hand, worn.copy());
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
    @Override
    public Item asItem() {
        return this;
    }
    private final int maxStackSize;
    private final Item craftingRemainder;

    public Item(Properties properties) {
        maxStackSize = properties.maxStackSize;
        // Properties has no setter for this here, unlike the game's, so it is always null and
        // every item leaves nothing in the grid.
        craftingRemainder = properties.craftingRemainder;
        defaultComponents = java.util.Map.copyOf(properties.components);
    }

    /** The components every new stack of this item starts with. */
    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> defaultComponents;

    /** The components every new stack of this item starts with, by type. */
    java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> defaultComponents() {
        return defaultComponents;
    }

    /** What stays in the crafting grid when this item is used up, or empty. */
    public ItemStack getCraftingRemainder() {
        return craftingRemainder == null ? ItemStack.EMPTY : new ItemStack(craftingRemainder);
    }

    /** How many of this item a stack holds at most. */
    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Item craftingRemainder;

        private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();

        /** A component every new stack of the item starts with. */
        public <T> Properties component(net.minecraft.core.component.DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** The same for a registered component type. */
        public <T> Properties component(java.util.function.Supplier<? extends net.minecraft.core.component.DataComponentType<T>> type, T value) {
            return component(type.get(), value);
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
