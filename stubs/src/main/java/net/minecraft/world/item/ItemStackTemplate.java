// Stand-in for Minecraft's ItemStackTemplate: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ItemStackTemplate implements ItemInstance {
    /** The item the template makes, as a direct holder. */
    public net.minecraft.core.Holder<Item> typeHolder() {
        Item item = stack.getItem();
        return () -> item;
    }

    /** The stack size the template makes. */
    public int count() {
        return stack.getCount();
    }

    /** True when the template makes stacks of the item. */
    public boolean is(Item item) {
        return stack.is(item);
    }

    @Override
    public <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T fallback) {
        return stack.getOrDefault(type, fallback);
    }

    /** A template saved as the stack it makes. */
    public static final com.mojang.serialization.Codec<ItemStackTemplate> CODEC = ItemStack.CODEC.xmap(ItemStackTemplate::fromNonEmptyStack, ItemStackTemplate::create);

    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.FriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = net.minecraft.network.codec.ByteBufCodecs.fromCodec(CODEC);

    /** A new stack from the template. */
    public ItemStack create() {
        return stack.copy();
    }
    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) {
        this.stack = stack;
    }

    /** A template of the stack (item, count, components); the stack must not be empty. */
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stacks have no template");
        return new ItemStackTemplate(stack.copy());
    }
}
