// Stand-in for Minecraft's Equippable: only the members Fenvilia uses.
package net.minecraft.world.item.equipment;

/** How an item is worn: its slot, its sounds, its look and who may wear it. */
public record Equippable(net.minecraft.world.entity.EquipmentSlot slot,
                         net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> equipSound,
                         java.util.Optional<net.minecraft.resources.ResourceKey<?>> assetId,
                         java.util.Optional<net.minecraft.resources.Identifier> cameraOverlay,
                         java.util.Optional<net.minecraft.core.HolderSet<net.minecraft.world.entity.EntityType<?>>> allowedEntities,
                         boolean dispensable, boolean swappable, boolean damageOnHurt, boolean equipOnInteract,
                         boolean canBeSheared, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> shearingSound) {
}
