// Stand-in for NeoForge's DeferredRegister: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/**
 * Collects a mod's entries for one registry and registers them, in order, when the loader posts
 * the {@link RegisterEvent} of that registry on the mod bus it was attached to.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        Registry.forKey(registryKey);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static DataComponents createDataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> key, String namespace) {
        return new DataComponents(key, namespace);
    }

    /** Adds an entry made from its id when the registry fills. */
    @SuppressWarnings("unchecked")
    public <I extends T> DeferredHolder<T, I> register(String name, Function<Identifier, ? extends I> factory) {
        if (registered) throw new IllegalStateException("Cannot register new entries after the registry filled");
        Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(ResourceKey.create(registryKey, id));
        if (entries.keySet().stream().anyMatch(old -> old.getId().equals(id)))
            throw new IllegalArgumentException("Duplicate registration " + name);
        entries.put(holder, () -> factory.apply(id));
        return holder;
    }

    /** Adds an entry made by {@code factory} when the registry fills. */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        return register(name, id -> factory.get());
    }

    /** The holder kind this register hands out. */
    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<T> key) {
        return new DeferredHolder<>(key);
    }

    /** Attaches this register to the mod bus, so the registration event fills its entries. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        bus.addListener(RegisterEvent.class, this::fill);
    }

    @SuppressWarnings("unchecked")
    private void fill(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        Registry<T> registry = Registry.forKey(registryKey);
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            T value = entry.getValue().get();
            // Writes straight into the registry; NeoForge registers entries through the
            // RegisterEvent instead.
            registry.register(entry.getKey().getId(), value);
            ((DeferredHolder<T, T>) entry.getKey()).bind(value);
        }
    }

    /** The entries added so far. */
    public List<DeferredHolder<T, ? extends T>> getEntries() {
        return new ArrayList<>(entries.keySet());
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public String getNamespace() {
        return namespace;
    }

    /** A register of block stand-ins. */
    public static class Blocks extends DeferredRegister<net.minecraft.world.level.block.Block> {
        protected Blocks(String namespace) {
            super(net.minecraft.core.registries.Registries.BLOCK, namespace);
        }

        /** Adds a block made by {@code factory} from fresh properties adjusted by {@code properties}. */
        @SuppressWarnings("unchecked")
        public <B extends net.minecraft.world.level.block.Block> DeferredBlock<B> registerBlock(String name,
                Function<net.minecraft.world.level.block.state.BlockBehaviour.Properties, ? extends B> factory,
                UnaryOperator<net.minecraft.world.level.block.state.BlockBehaviour.Properties> properties) {
            // Unlike NeoForge, which sets the block's id on the properties first, this stub leaves
            // the properties without an id.
            return (DeferredBlock<B>) this.<B>register(name,
                    id -> factory.apply(properties.apply(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of())));
        }

        /** Adds a plain block with fresh properties adjusted by {@code properties}. */
        public DeferredBlock<net.minecraft.world.level.block.Block> registerSimpleBlock(String name,
                UnaryOperator<net.minecraft.world.level.block.state.BlockBehaviour.Properties> properties) {
            return registerBlock(name, net.minecraft.world.level.block.Block::new, properties);
        }

        @Override
        protected <I extends net.minecraft.world.level.block.Block> DeferredHolder<net.minecraft.world.level.block.Block, I> createHolder(
                ResourceKey<net.minecraft.world.level.block.Block> key) {
            return new DeferredBlock<>(key);
        }
    }

    /** A register of data component types. */
    public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
        protected DataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> key, String namespace) {
            super(key, namespace);
        }

        /** Adds a component type built by {@code builder}. */
        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(
                String name, UnaryOperator<DataComponentType.Builder<D>> builder) {
            return register(name, () -> builder.apply(DataComponentType.builder()).build());
        }
    }

    /** A register of item stand-ins. */
    public static class Items extends DeferredRegister<net.minecraft.world.item.Item> {
        protected Items(String namespace) {
            super(net.minecraft.core.registries.Registries.ITEM, namespace);
        }

        /** Adds an item made by {@code factory} from fresh item properties. */
        @SuppressWarnings("unchecked")
        public <I extends net.minecraft.world.item.Item> DeferredItem<I> registerItem(String name,
                Function<net.minecraft.world.item.Item.Properties, ? extends I> factory) {
            // Unlike NeoForge, which sets the item's id on the properties first, this stub leaves
            // the properties without an id.
            return (DeferredItem<I>) this.<I>register(name, id -> factory.apply(new net.minecraft.world.item.Item.Properties()));
        }

        /** Adds the plain block item of {@code block}, under the block's own name. */
        public DeferredItem<net.minecraft.world.item.BlockItem> registerSimpleBlockItem(
                DeferredHolder<net.minecraft.world.level.block.Block, ? extends net.minecraft.world.level.block.Block> block) {
            return registerItem(block.getId().getPath(), properties -> new net.minecraft.world.item.BlockItem(block.get(), properties));
        }

        @Override
        protected <I extends net.minecraft.world.item.Item> DeferredHolder<net.minecraft.world.item.Item, I> createHolder(
                ResourceKey<net.minecraft.world.item.Item> key) {
            return new DeferredItem<>(key);
        }
    }

    /** A register of blocks in {@code namespace}. */
    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    /** A register of items in {@code namespace}. */
    public static Items createItems(String namespace) {
        return new Items(namespace);
    }
}
