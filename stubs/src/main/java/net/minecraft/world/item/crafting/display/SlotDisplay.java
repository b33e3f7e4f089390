// Stand-in for Minecraft's SlotDisplay: only the members Fenvilia uses.
package net.minecraft.world.item.crafting.display;

public class SlotDisplay {
    public static class Composite {
    }
    public static class ItemStackSlotDisplay {
    }
}
