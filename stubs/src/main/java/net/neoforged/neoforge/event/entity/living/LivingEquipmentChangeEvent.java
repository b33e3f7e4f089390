// Stand-in for NeoForge's LivingEquipmentChangeEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingEquipmentChangeEvent {
    private final net.minecraft.world.entity.LivingEntity entity;
    private final net.minecraft.world.entity.EquipmentSlot slot;
    private final net.minecraft.world.item.ItemStack from;
    private final net.minecraft.world.item.ItemStack to;

    /** The stack in an equipment slot changed. */
    public LivingEquipmentChangeEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack from, net.minecraft.world.item.ItemStack to) {
        this.entity = entity;
        this.slot = slot;
        this.from = from;
        this.to = to;
    }

    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public net.minecraft.world.entity.EquipmentSlot getSlot() { return slot; }
    public net.minecraft.world.item.ItemStack getFrom() { return from; }
    public net.minecraft.world.item.ItemStack getTo() { return to; }
}
