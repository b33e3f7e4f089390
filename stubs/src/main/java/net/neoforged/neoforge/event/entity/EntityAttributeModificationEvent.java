// Stand-in for NeoForge's EntityAttributeModificationEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeModificationEvent {
    /** The living entity types that have attributes. */
    @SuppressWarnings("unchecked")
    public java.util.List<net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>> getTypes() {
        java.util.List<net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>> types = new java.util.ArrayList<>();
        for (var type : net.minecraft.world.entity.ai.attributes.DefaultAttributes.types())
            types.add((net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>) type);
        return types;
    }

    public boolean has(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type,
                       net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        var supplier = net.minecraft.world.entity.ai.attributes.DefaultAttributes.getSupplier(type);
        return supplier != null && supplier.hasAttribute(attribute);
    }

    public void add(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type,
                    net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        add(type, attribute, attribute.value().getDefaultValue());
    }

    public void add(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type,
                    net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        // In this stub the attribute goes straight into DefaultAttributes, so has() sees it at
        // once, whereas NeoForge gathers additions in the event and merges them into the defaults
        // afterwards.
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.add(type, attribute, value);
    }
}
