// Stand-in for Minecraft's EquipmentSlot: only the members Fenvilia uses.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * The game also has body and saddle slots.
     */
    MAINHAND(false), OFFHAND(false), FEET(true), LEGS(true), CHEST(true), HEAD(true);

    /** Reads and writes a slot by its lower-case name ("mainhand", "head", ...). */
    public static final com.mojang.serialization.Codec<EquipmentSlot> CODEC = com.mojang.serialization.Codec.STRING.comapFlatMap(name -> {
        for (EquipmentSlot slot : values()) {
            if (slot.name().toLowerCase(java.util.Locale.ROOT).equals(name)) return com.mojang.serialization.DataResult.success(slot);
        }
        return com.mojang.serialization.DataResult.error(() -> "Unknown equipment slot: " + name);
    }, slot -> slot.name().toLowerCase(java.util.Locale.ROOT));

    private final boolean armor;

    EquipmentSlot(boolean armor) {
        this.armor = armor;
    }

    public boolean isArmor() {
        return armor;
    }
}
