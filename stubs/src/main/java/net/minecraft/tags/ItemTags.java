// Stand-in for Minecraft's ItemTags: only the members Fenvilia uses.
package net.minecraft.tags;

public class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> ARROWS = TagKey.create(net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.Identifier.withDefaultNamespace("arrows"));

}
