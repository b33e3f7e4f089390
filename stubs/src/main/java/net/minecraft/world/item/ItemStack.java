// Stand-in for Minecraft's ItemStack: only the members Fenvilia uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A count of one item with its data components. */
public final class ItemStack implements ItemInstance {
    /** The attribute modifiers the stack gives. */
    public net.minecraft.world.item.component.ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
    }

    /** Uses up {@code amount} of the stack, unless the entity is a player in creative mode. */
    public void consume(int amount, net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player && player.isCreative())) shrink(amount);
    }

    /** Wears the stack down by {@code amount}; when it breaks, {@code onBreak} hears of the item. */
    public void hurtAndBreak(int amount, net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity holder, java.util.function.Consumer<Item> onBreak) {
        Item item = getItem();
        int before = getCount();
        hurtAndBreak(amount, holder, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        if (getCount() < before) onBreak.accept(item);
    }

    /** Hands each attribute modifier the stack gives in the slot to {@code action}. */
    public void forEachModifier(net.minecraft.world.entity.EquipmentSlot slot,
            java.util.function.BiConsumer<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        net.minecraft.world.item.component.ItemAttributeModifiers modifiers = getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
        for (net.minecraft.world.item.component.ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (entry.slot() == slot) action.accept(entry.attribute(), entry.modifier());
        }
    }

    /** The components set on this stack; items have no default components here, so nothing is ever removed. */
    public net.minecraft.core.component.DataComponentPatch getComponentsPatch() {
        java.util.Map<DataComponentType<?>, java.util.Optional<?>> changes = new java.util.HashMap<>();
        // Every stored component is listed as set, defaults included; Minecraft's patch holds only
        // differences from the item's defaults.
        for (var entry : components.entrySet()) changes.put(entry.getKey(), java.util.Optional.of(entry.getValue()));
        return new net.minecraft.core.component.DataComponentPatch(changes);
    }
    /** Whether the item may be used with these feature flags; the stand-in's items need no feature flag. */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet enabledFeatures) {
        return true;
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    /** The stack mined a block for the player. */
    public void mineBlock(net.minecraft.world.level.Level level, net.minecraft.world.level.block.state.BlockState state,
                          net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        getItem().mineBlock(this, level, state, pos, player);
    }

    /** The stack was crafted by the player; the game counts it in statistics, which are not kept here. */
    public void onCraftedBy(net.minecraft.world.entity.player.Player player, int amount) {
    }
    /** How many ticks this stack can be used for by the user. */
    public int getUseDuration(net.minecraft.world.entity.LivingEntity user) {
        return getItem().getUseDuration(this, user);
    }

    /** The entity stopped using this stack with {@code timeLeft} ticks of use left. */
    public boolean releaseUsing(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, int timeLeft) {
        return getItem().releaseUsing(this, level, entity, timeLeft);
    }
    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    /** A non-empty stack: {"id": item, "count": n (default 1), "components": {type id: value}}. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T id = map.get("id");
                if (id == null) return com.mojang.serialization.DataResult.error(() -> "Item stack has no id");
                return ops.getStringValue(id).flatMap(name -> {
                    net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(name);
                    if (key == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(key))
                        return com.mojang.serialization.DataResult.error(() -> "Unknown item " + name);
                    int count = 1;
                    T countValue = map.get("count");
                    if (countValue != null) {
                        var number = ops.getNumberValue(countValue);
                        if (number.isError()) return com.mojang.serialization.DataResult.error(() -> "Item count is not a number");
                        // Counts above 99 are kept here; Minecraft's codec rejects counts outside
                        // 1 to 99.
                        count = number.getOrThrow().intValue();
                    }
                    ItemStack stack = new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(key), count);
                    if (stack.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Item stack is empty: " + name);
                    T components = map.get("components");
                    if (components != null) {
                        var entries = ops.getMap(components);
                        if (entries.isError()) return com.mojang.serialization.DataResult.error(() -> "Item components are not a map");
                        for (var entry : entries.getOrThrow().entries().toList()) {
                            String typeName = ops.getStringValue(entry.getFirst()).result().orElse("");
                            net.minecraft.resources.Identifier typeId = net.minecraft.resources.Identifier.tryParse(typeName);
                            net.minecraft.core.component.DataComponentType<?> type = typeId == null ? null
                                    : net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE).getValue(typeId);
                            if (type == null || type.codec() == null) return com.mojang.serialization.DataResult.error(() -> "Unknown item component " + typeName);
                            var value = type.codec().parse(ops, entry.getSecond());
                            if (value.isError()) return com.mojang.serialization.DataResult.error(() -> "Bad item component " + typeName);
                            stack.components.put(type, value.getOrThrow());
                        }
                    }
                    return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(stack, input));
                });
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<T> encode(ItemStack stack, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Item stack is empty");
            java.util.Map<T, T> map = new java.util.LinkedHashMap<>();
            map.put(ops.createString("id"), ops.createString(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            map.put(ops.createString("count"), ops.createInt(stack.getCount()));
            java.util.Map<T, T> components = new java.util.LinkedHashMap<>();
            // Defaults are saved too, since all components are listed; Minecraft saves only the
            // patch.
            for (var entry : stack.components.entrySet()) {
                var type = (net.minecraft.core.component.DataComponentType<Object>) entry.getKey();
                net.minecraft.resources.Identifier typeId = net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE).getKey(type);
                // Components that are not saved (no codec, or not registered) are left out, as the game leaves out transient ones.
                if (typeId == null || type.codec() == null) continue;
                var value = type.codec().encodeStart(ops, entry.getValue());
                if (value.isError()) return com.mojang.serialization.DataResult.error(() -> "Cannot save item component " + typeId);
                components.put(ops.createString(typeId.toString()), value.getOrThrow());
            }
            if (!components.isEmpty()) map.put(ops.createString("components"), ops.createMap(components));
            return com.mojang.serialization.DataResult.success(ops.createMap(map));
        }
    };

    /** Like {@link #CODEC}, with the empty stack as an empty map. */
    public static final com.mojang.serialization.Codec<ItemStack> OPTIONAL_CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            var map = ops.getMap(input);
            if (map.isSuccess() && map.getOrThrow().entries().findAny().isEmpty())
                return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(EMPTY, input));
            return CODEC.decode(ops, input);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(ItemStack stack, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return stack.isEmpty() ? com.mojang.serialization.DataResult.success(ops.createMap(java.util.Map.of())) : CODEC.encode(stack, ops, prefix);
        }
    };

    /**
     * A stack on the network, empty allowed: the codec's form as JSON text, then the registered
     * components that are sent but not saved, each by id with its network codec.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buffer, stack) -> {
                // Minecraft sends the count, item and component patch in binary form, not as JSON
                // text.
                buffer.writeUtf(OPTIONAL_CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, stack).getOrThrow().toString(), Integer.MAX_VALUE);
                var registry = net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE);
                java.util.List<net.minecraft.core.component.DataComponentType<?>> sent = stack.components.keySet().stream()
                        .filter(type -> type.codec() == null && type.streamCodec() != null && registry.getKey(type) != null).toList();
                buffer.writeVarInt(sent.size());
                for (var type : sent) {
                    buffer.writeIdentifier(registry.getKey(type));
                    ((net.minecraft.network.codec.StreamCodec) type.streamCodec()).encode(buffer, stack.components.get(type));
                }
            }, buffer -> {
                ItemStack stack = OPTIONAL_CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(buffer.readUtf(Integer.MAX_VALUE))).getOrThrow();
                for (int count = buffer.readVarInt(); count > 0; count--) {
                    var type = net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE).getValue(buffer.readIdentifier());
                    stack.components.put(type, type.streamCodec().decode(buffer));
                }
                return stack;
            });
    /** Whether the stack has enchantments. */
    public boolean isEnchanted() {
        net.minecraft.world.item.enchantment.ItemEnchantments enchantments = get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    public ItemStack(net.minecraft.core.Holder<Item> item) {
        this(item.value(), 1);
    }
    /** The durability of the item: its max damage component, 0 when it does not wear. */
    public int getMaxDamage() {
        return getOrDefault(net.minecraft.core.component.DataComponents.MAX_DAMAGE, 0);
    }

    /** Whether the item wears down with use. */
    public boolean isDamageableItem() {
        // Unlike Minecraft, a stack with the unbreakable component still counts as damageable
        // here.
        return getMaxDamage() > 0;
    }

    /** The wear taken, between 0 and the max damage. */
    public int getDamageValue() {
        return Math.clamp(getOrDefault(net.minecraft.core.component.DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    /**
     * Wears the stack down by {@code amount} for its holder (creative players never wear items);
     * at its maximum damage it breaks and one item of the stack is used up.
     */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity holder, net.minecraft.world.entity.EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) return;
        if (holder instanceof net.minecraft.world.entity.player.Player player && player.isCreative()) return;
        // Unlike Minecraft, enchantments such as Unbreaking never lower the amount here.
        int damage = getOrDefault(net.minecraft.core.component.DataComponents.DAMAGE, 0) + amount;
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            if (holder != null) holder.onEquippedItemBroken(broken, slot);
        } else {
            setDamageValue(damage);
        }
    }

    public void setDamageValue(int damage) {
        set(net.minecraft.core.component.DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    /** A snapshot of this stack's components. */
    public net.minecraft.core.component.DataComponentMap getComponents() {
        net.minecraft.core.component.DataComponentMap.Builder builder = new net.minecraft.core.component.DataComponentMap.Builder();
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) putInto(builder, entry.getKey(), entry.getValue());
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void putInto(net.minecraft.core.component.DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** Sets every component the map holds, keeping the others. */
    public void applyComponents(net.minecraft.core.component.DataComponentMap map) {
        for (DataComponentType<?> type : map.keySet()) components.put(type, map.get(type));
    }

    /** Takes up to {@code amount} off this stack as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    /** How many of this item the stack may hold. */
    public int getMaxStackSize() {
        // Reads the item's default, so a max stack size component on the stack is ignored, unlike
        // Minecraft.
        return getItem().getDefaultMaxStackSize();
    }
    /** The empty stack. */
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) this.components.putAll(this.item.defaultComponents());
    }

    /** Whether this stack holds nothing: no item, air, or a count of zero or less. */
    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    /** The item, air when empty. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(net.minecraft.tags.TagKey<Item> tag) {
        return !isEmpty() && net.minecraft.core.registries.BuiltInRegistries.ITEM.get(tag)
                .map(set -> set.stream().anyMatch(holder -> holder.value() == getItem()))
                .orElse(false);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** A separate stack with the same item, count and components. */
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) {
        return getOrDefault(type.get(), fallback);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public boolean has(Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }

    /** Sets a component, or removes it when {@code value} is null; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (isEmpty()) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public <T> T set(Supplier<? extends DataComponentType<T>> type, T value) {
        return set(type.get(), value);
    }

    /** Removes a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) {
        return remove(type.get());
    }

    /** The lines of the stack's tooltip, as the client builds them: the name, then what listeners of NeoForge's tooltip event add. */
    public java.util.List<Component> getTooltipLines() {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, lines));
        return lines;
    }

    /** The custom name when set, otherwise the item's name for this stack. */
    public Component getHoverName() {
        Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        return getItem().getName(this);
    }

    /** Whether both stacks hold the same item with equal components, whatever their counts. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    /** Whether both stacks are equal in item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem());
    }
}
