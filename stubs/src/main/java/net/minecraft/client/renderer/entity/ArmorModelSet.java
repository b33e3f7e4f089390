// Stand-in for Minecraft's ArmorModelSet: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

/** One value per armour piece: head, chest, legs, feet. */
public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    /** Bakes each piece's layer and builds its model. */
    public static <T> ArmorModelSet<T> bake(ArmorModelSet<ModelLayerLocation> layers, EntityModelSet models, Function<ModelPart, T> factory) {
        return new ArmorModelSet<>(factory.apply(models.bakeLayer(layers.head())), factory.apply(models.bakeLayer(layers.chest())),
                factory.apply(models.bakeLayer(layers.legs())), factory.apply(models.bakeLayer(layers.feet())));
    }
}
