// Stand-in for Minecraft's DimensionArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

/** A dimension id such as "minecraft:the_nether"; it resolves to the server's level of that dimension. */
public class DimensionArgument implements com.mojang.brigadier.arguments.ArgumentType<net.minecraft.resources.Identifier> {
    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    /** The level of the named dimension; fails when the server has no such level. */
    public static net.minecraft.server.level.ServerLevel getDimension(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> context,
            String name) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        net.minecraft.resources.Identifier id = context.getArgument(name, net.minecraft.resources.Identifier.class);
        net.minecraft.server.level.ServerLevel level = context.getSource().getServer().getLevel(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id));
        if (level == null) throw new com.mojang.brigadier.exceptions.CommandSyntaxException(net.minecraft.network.chat.Component.literal("Unknown dimension " + id));
        return level;
    }

    @Override
    public net.minecraft.resources.Identifier parse(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return IdentifierArgument.id().parse(reader);
    }
}
