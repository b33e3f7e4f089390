// Stand-in for Minecraft's ModelManager: only the members Fenvilia uses.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

/** The baked models of the current resource load. */
public class ModelManager {
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();

    /** The item model with the id, the same object until models reload. */
    public ItemModel getItemModel(Identifier id) {
        // Unknown ids get a new model here, not Minecraft's missing model.
        return itemModels.computeIfAbsent(id, ItemModel::new);
    }
}
