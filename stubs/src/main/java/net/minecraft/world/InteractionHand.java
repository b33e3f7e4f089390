// Stand-in for Minecraft's InteractionHand: only the members Fenvilia uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;

    /** The equipment slot this hand holds. */
    public net.minecraft.world.entity.EquipmentSlot asEquipmentSlot() {
        return this == MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND;
    }
}
