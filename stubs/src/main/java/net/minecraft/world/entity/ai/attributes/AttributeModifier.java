// Stand-in for Minecraft's AttributeModifier: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public record AttributeModifier(net.minecraft.resources.Identifier id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL;

        /** Reads the operation by its lower-case name ("add_value", ...). */
        public static final com.mojang.serialization.Codec<Operation> CODEC = com.mojang.serialization.Codec.stringResolver(
                operation -> operation.name().toLowerCase(java.util.Locale.ROOT),
                name -> {
                    // Any case matches here, unlike the game.
                    for (Operation operation : values()) if (operation.name().equalsIgnoreCase(name)) return operation;
                    return null;
                });
    }
}
