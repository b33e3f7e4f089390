// Stand-in for Minecraft's BlockState: only the members Fenvilia uses.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;

/** One state of a block: the block and a value for each of its properties. */
public class BlockState extends net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase {
    /**
     * Writes a state as its block id ("Name") and the text of each property value ("Properties");
     * reads it back onto the block's default state.
     */
    public static final com.mojang.serialization.Codec<BlockState> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.<Saved>create(instance -> instance.group(
                    net.minecraft.resources.Identifier.CODEC.fieldOf("Name").forGetter(Saved::name),
                    com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, com.mojang.serialization.Codec.STRING)
                            .optionalFieldOf("Properties", java.util.Map.of()).forGetter(Saved::properties)
            ).apply(instance, Saved::new)).comapFlatMap(BlockState::read, BlockState::write);

    /** A state as saved: block id and property texts by property name. */
    private record Saved(net.minecraft.resources.Identifier name, java.util.Map<String, String> properties) {
    }

    private static com.mojang.serialization.DataResult<BlockState> read(Saved saved) {
        if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(saved.name())) {
            return com.mojang.serialization.DataResult.error(() -> "Unknown block " + saved.name());
        }
        BlockState state = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(saved.name()).defaultBlockState();
        for (java.util.Map.Entry<String, String> entry : saved.properties().entrySet()) {
            net.minecraft.world.level.block.state.properties.Property<?> property = state.getProperties().stream()
                    .filter(p -> p.getName().equals(entry.getKey())).findFirst().orElse(null);
            // An unknown property name, or a value the property does not have, fails the whole
            // read in this stub; the game's state codec instead ignores unknown names and uses the
            // default value when a value is missing or bad.
            if (property == null) return com.mojang.serialization.DataResult.error(() -> "Unknown property " + entry.getKey() + " of " + saved.name());
            BlockState current = state;
            java.util.Optional<BlockState> changed = withText(current, property, entry.getValue());
            if (changed.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Bad value " + entry.getValue() + " for " + entry.getKey());
            state = changed.get();
        }
        return com.mojang.serialization.DataResult.success(state);
    }

    private static <T> java.util.Optional<BlockState> withText(BlockState state,
            net.minecraft.world.level.block.state.properties.Property<T> property, String text) {
        return property.getValue(text).map(value -> state.setValue(property, value));
    }

    private static Saved write(BlockState state) {
        java.util.Map<String, String> properties = new java.util.LinkedHashMap<>();
        for (net.minecraft.world.level.block.state.properties.Property<?> property : state.getProperties()) {
            properties.put(property.getName(), text(state, property));
        }
        return new Saved(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()), properties);
    }

    private static <T> String text(BlockState state, net.minecraft.world.level.block.state.properties.Property<T> property) {
        return property.getName(state.getValue(property));
    }
    BlockState(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> values,
               StateDefinition definition) {
        super(owner, values, definition);
    }
}
