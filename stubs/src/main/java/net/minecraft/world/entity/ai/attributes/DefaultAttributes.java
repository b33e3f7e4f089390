// Stand-in for Minecraft's DefaultAttributes: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, AttributeSupplier> SUPPLIERS = new java.util.LinkedHashMap<>();

    static {
        // The game's own living entity types, with the attributes' defaults.
        for (var type : java.util.List.of(net.minecraft.world.entity.EntityType.ZOMBIE, net.minecraft.world.entity.EntityType.ARMOR_STAND,
                net.minecraft.world.entity.EntityType.PLAYER, net.minecraft.world.entity.EntityType.ENDER_DRAGON,
                net.minecraft.world.entity.EntityType.COW, net.minecraft.world.entity.EntityType.VILLAGER)) {
            // Empty suppliers, so hasAttribute is false for every attribute here; the game lists
            // each type's attributes.
            SUPPLIERS.put(type, new AttributeSupplier.Builder().build());
        }
        // A zombie walks at its own speed.
        SUPPLIERS.get(net.minecraft.world.entity.EntityType.ZOMBIE).put(Attributes.MOVEMENT_SPEED, 0.23);
    }

    public static AttributeSupplier getSupplier(net.minecraft.world.entity.EntityType<?> type) {
        return SUPPLIERS.get(type);
    }

    public static boolean hasSupplier(net.minecraft.world.entity.EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** The stand-in's hook for NeoForge's attribute events: sets a type's supplier. */
    public static void put(net.minecraft.world.entity.EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The stand-in's hook for NeoForge's attribute events: the types that have a supplier. */
    public static java.util.Set<net.minecraft.world.entity.EntityType<?>> types() {
        return java.util.Collections.unmodifiableSet(SUPPLIERS.keySet());
    }

    /** The stand-in's hook for NeoForge's attribute events: adds a base value to a type. */
    public static void add(net.minecraft.world.entity.EntityType<?> type, net.minecraft.core.Holder<Attribute> attribute, double value) {
        SUPPLIERS.computeIfAbsent(type, t -> new AttributeSupplier.Builder().build()).put(attribute, value);
    }
}
