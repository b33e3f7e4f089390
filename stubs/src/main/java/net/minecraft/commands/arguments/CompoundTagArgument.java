// Stand-in for Minecraft's CompoundTagArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** A compound tag written as SNBT, such as {@code {name: "x", count: 3b, list: [1, 2]}}. */
public class CompoundTagArgument implements ArgumentType<CompoundTag> {
    public static CompoundTagArgument compoundTag() {
        return new CompoundTagArgument();
    }

    public static CompoundTag getCompoundTag(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, CompoundTag.class);
    }

    @Override
    public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
        return readCompound(reader);
    }

    private static void skipWhitespace(StringReader reader) {
        while (reader.canRead() && Character.isWhitespace(reader.peek())) reader.skip();
    }

    private static void expect(StringReader reader, char wanted) throws CommandSyntaxException {
        skipWhitespace(reader);
        if (!reader.canRead() || reader.peek() != wanted) throw CommandSyntaxException.at(reader, "Expected '" + wanted + "'");
        reader.skip();
    }

    private static boolean unquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '-' || c == '.' || c == '+' || c == ':' || c == '/';
    }

    private static String readKey(StringReader reader) throws CommandSyntaxException {
        skipWhitespace(reader);
        if (reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'')) return readQuoted(reader);
        int start = reader.getCursor();
        while (reader.canRead() && unquoted(reader.peek())) reader.skip();
        if (reader.getCursor() == start) throw CommandSyntaxException.at(reader, "Expected key");
        return reader.getString().substring(start, reader.getCursor());
    }

    private static String readQuoted(StringReader reader) throws CommandSyntaxException {
        char quote = reader.read();
        StringBuilder text = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            // Any character after a backslash is kept as it is, whereas Minecraft's parser rejects
            // escapes it does not know, such as \q.
            if (c == '\\' && reader.canRead()) text.append(reader.read());
            else if (c == quote) return text.toString();
            else text.append(c);
        }
        throw CommandSyntaxException.at(reader, "Unclosed quoted string");
    }

    private static CompoundTag readCompound(StringReader reader) throws CommandSyntaxException {
        expect(reader, '{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace(reader);
        if (reader.canRead() && reader.peek() == '}') {
            reader.skip();
            return tag;
        }
        while (true) {
            String key = readKey(reader);
            expect(reader, ':');
            tag.put(key, readValue(reader));
            skipWhitespace(reader);
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                continue;
            }
            expect(reader, '}');
            return tag;
        }
    }

    private static Tag readValue(StringReader reader) throws CommandSyntaxException {
        skipWhitespace(reader);
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value");
        char first = reader.peek();
        if (first == '{') return readCompound(reader);
        // Typed array prefixes such as [I;1,2] are not read here: the ';' after the prefix makes
        // the closing ']' check fail, whereas Minecraft's parser gives an int array.
        if (first == '[') {
            reader.skip();
            ListTag list = new ListTag();
            skipWhitespace(reader);
            if (reader.canRead() && reader.peek() == ']') {
                reader.skip();
                return list;
            }
            while (true) {
                list.add(readValue(reader));
                skipWhitespace(reader);
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    continue;
                }
                expect(reader, ']');
                return list;
            }
        }
        if (first == '"' || first == '\'') return NbtOps.INSTANCE.createString(readQuoted(reader));
        int start = reader.getCursor();
        while (reader.canRead() && unquoted(reader.peek())) reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        if (token.isEmpty()) throw CommandSyntaxException.at(reader, "Expected value");
        return scalar(token);
    }

    /** A number (with an optional b, s, L, f or d suffix), true or false, or else a string. */
    private static Tag scalar(String token) {
        if (token.equals("true") || token.equals("false")) return NbtOps.INSTANCE.createBoolean(token.equals("true"));
        try {
            char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
            String digits = token.substring(0, token.length() - 1);
            switch (suffix) {
                case 'b': return NbtOps.INSTANCE.createNumeric(Byte.parseByte(digits));
                case 's': return NbtOps.INSTANCE.createNumeric(Short.parseShort(digits));
                case 'l': return NbtOps.INSTANCE.createNumeric(Long.parseLong(digits));
                case 'f': return NbtOps.INSTANCE.createNumeric(Float.parseFloat(digits));
                case 'd': return NbtOps.INSTANCE.createNumeric(Double.parseDouble(digits));
                default:
                    if (token.matches("[-+]?[0-9]+")) return NbtOps.INSTANCE.createNumeric(Integer.parseInt(token));
                    if (token.matches("[-+]?[0-9]*\\.[0-9]+([eE][-+]?[0-9]+)?")) return NbtOps.INSTANCE.createNumeric(Double.parseDouble(token));
            }
        } catch (NumberFormatException e) {
            // Not a number: read as a string below.
        }
        return NbtOps.INSTANCE.createString(token);
    }
}
