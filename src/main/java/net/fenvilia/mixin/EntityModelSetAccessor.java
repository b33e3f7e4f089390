/*
 * Exposes EntityModelSet's roots map through both a getter and a setter, so other code can read
 * the registered layer definitions or replace the whole map.
 */
package net.fenvilia.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityModelSet.class)
public interface EntityModelSetAccessor {
    @Accessor("roots")
    Map<ModelLayerLocation, LayerDefinition> fenvilia$getRoots();

    @Accessor("roots")
    void fenvilia$setRoots(Map<ModelLayerLocation, LayerDefinition> roots);
}
