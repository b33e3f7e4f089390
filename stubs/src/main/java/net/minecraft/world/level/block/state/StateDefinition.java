// Stand-in for Minecraft's StateDefinition: only the members Fenvilia uses.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The properties of a block and every state they make: one canonical state per combination of
 * values, built up front, so states compare by identity as the game's do.
 */
public class StateDefinition {
    private final Block owner;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Object>, BlockState> states = new LinkedHashMap<>();

    StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        // Order is kept as given; Minecraft sorts properties by name.
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Object>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : this.properties) {
            List<Map<Property<?>, Object>> next = new ArrayList<>();
            for (Map<Property<?>, Object> combo : combos) {
                for (Object value : property.getPossibleValues()) {
                    Map<Property<?>, Object> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Object> combo : combos) {
            Map<Property<?>, Object> values = java.util.Collections.unmodifiableMap(combo);
            states.put(values, new BlockState(owner, values, this));
        }
    }

    /** The first state: every property at its first value. */
    public BlockState any() {
        return states.values().iterator().next();
    }

    /** Every state of the block. */
    public List<BlockState> getPossibleStates() {
        return List.copyOf(states.values());
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    public Block getOwner() {
        return owner;
    }

    /** The canonical state with exactly these values, or null if a value is not allowed. */
    BlockState state(Map<Property<?>, Object> values) {
        return states.get(values);
    }

    /** Collects the properties of a block while it is built. */
    public static class Builder<T, U> {
        private final T owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(T owner) {
            this.owner = owner;
        }

        /** Adds properties; each name may appear once. */
        public Builder<T, U> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicates are rejected; Minecraft also checks name characters and needs at
                // least two values.
                if (properties.stream().anyMatch(p -> p.getName().equals(property.getName()))) {
                    throw new IllegalArgumentException("Duplicate property " + property.getName());
                }
                properties.add(property);
            }
            return this;
        }

        /** The definition of every state these properties make. */
        public StateDefinition create() {
            return new StateDefinition((Block) owner, properties);
        }
    }
}
