// Stand-in for NeoForge's EntityAttributeCreationEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
    /** Sets the attributes an entity type starts with. */
    public void put(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type,
                    net.minecraft.world.entity.ai.attributes.AttributeSupplier supplier) {
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(type, supplier);
    }
}
