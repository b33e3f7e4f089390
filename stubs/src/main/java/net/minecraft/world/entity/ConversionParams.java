// Stand-in for Minecraft's ConversionParams: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** How a mob turns into another: whether it keeps its equipment and its loot pickup setting. */
public record ConversionParams(boolean keepEquipment, boolean preserveCanPickUpLoot) {
    /** A conversion into one new mob. */
    public static ConversionParams single(Mob mob, boolean keepEquipment, boolean preserveCanPickUpLoot) {
        // Mob ignored; the game keeps its team.
        return new ConversionParams(keepEquipment, preserveCanPickUpLoot);
    }
}
