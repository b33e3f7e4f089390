// Stand-in for Minecraft's IdentifierArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

/** An identifier such as "minecraft:stone" or "stone". */
public class IdentifierArgument implements com.mojang.brigadier.arguments.ArgumentType<net.minecraft.resources.Identifier> {
    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static net.minecraft.resources.Identifier getId(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> context, String name) {
        return context.getArgument(name, net.minecraft.resources.Identifier.class);
    }

    @Override
    public net.minecraft.resources.Identifier parse(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowed(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(text);
        if (text.isEmpty() || id == null) {
            reader.setCursor(start);
            throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, "Invalid ID");
        }
        return id;
    }

    private static boolean isAllowed(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
