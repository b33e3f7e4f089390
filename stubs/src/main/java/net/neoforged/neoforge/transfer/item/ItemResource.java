// Stand-in for NeoForge's ItemResource: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** An item with its components, without a count. Immutable. */
public final class ItemResource {
    /** The component's value on the resource, or the fallback when it is absent. */
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return prototype.getOrDefault(type, fallback);
    }

    /** A resource as its item id and components, as an item stack of one is saved. */
    public static final com.mojang.serialization.Codec<ItemResource> CODEC = net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.xmap(ItemResource::of, ItemResource::toStack);

    /** Whether the stack holds this item with these components. */
    public boolean matches(net.minecraft.world.item.ItemStack stack) {
        return equals(of(stack));
    }

    public net.minecraft.network.chat.Component getHoverName() {
        return prototype.getHoverName();
    }
    /** No item. */
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public static ItemResource of(ItemLike item) {
        return of(new ItemStack(item));
    }

    public boolean isEmpty() {
        return prototype.isEmpty();
    }

    public Item getItem() {
        return prototype.getItem();
    }

    public boolean is(Item item) {
        return prototype.is(item);
    }

    public boolean has(DataComponentType<?> type) {
        return prototype.has(type);
    }

    public <T> T get(DataComponentType<? extends T> type) {
        return prototype.get(type);
    }

    /** This resource with one component set to {@code value}. */
    public <T> ItemResource with(DataComponentType<T> type, T value) {
        if (isEmpty()) return this;
        ItemStack changed = prototype.copy();
        changed.set(type, value);
        return new ItemResource(changed);
    }

    /** A stack of one. */
    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return isEmpty() ? ItemStack.EMPTY : prototype.copyWithCount(count);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemResource other && ItemStack.isSameItemSameComponents(prototype, other.prototype);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : getItem().hashCode();
    }

    @Override
    public String toString() {
        return "ItemResource[" + prototype + "]";
    }
}
