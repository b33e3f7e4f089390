// Stand-in for Minecraft's ItemModel: only the members Fenvilia uses.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.Identifier;

/** A baked item model, by id; each reload bakes new ones. */
public class ItemModel {
    private final Identifier id;

    public ItemModel(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }
}
