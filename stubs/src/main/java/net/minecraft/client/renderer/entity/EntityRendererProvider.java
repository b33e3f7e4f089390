// Stand-in for Minecraft's EntityRendererProvider: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;

/** Builds an entity type's renderer from the shared renderer context. */
@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built from: baked model layers, the item model resolver, the equipment renderer. */
    class Context {
        private final EntityModelSet modelSet;
        private final ItemModelResolver itemModelResolver;
        private final EquipmentLayerRenderer equipmentRenderer;

        public Context(EntityModelSet modelSet, ItemModelResolver itemModelResolver, EquipmentLayerRenderer equipmentRenderer) {
            this.modelSet = modelSet;
            this.itemModelResolver = itemModelResolver;
            this.equipmentRenderer = equipmentRenderer;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }

        public EntityModelSet getModelSet() {
            return modelSet;
        }

        public ItemModelResolver getItemModelResolver() {
            return itemModelResolver;
        }

        public EquipmentLayerRenderer getEquipmentRenderer() {
            return equipmentRenderer;
        }
    }
}
