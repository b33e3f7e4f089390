// Stand-in for Minecraft's BlockTags: only the members Fenvilia uses.
package net.minecraft.tags;

public class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.withDefaultNamespace("logs"));
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.withDefaultNamespace("fire"));
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.withDefaultNamespace("dirt"));
}
