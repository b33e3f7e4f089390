// Stand-in for Minecraft's Vec3Argument: only the members Fenvilia uses.
package net.minecraft.commands.arguments.coordinates;

/** Three coordinates ("1 64 -3", "~ ~1 ~", "^ ^ ^2"); whole absolute x/z are block centres when centred. */
public class Vec3Argument implements com.mojang.brigadier.arguments.ArgumentType<Coordinates> {
    private final boolean centerCorrect;

    private Vec3Argument(boolean centerCorrect) {
        this.centerCorrect = centerCorrect;
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument(true);
    }

    public static Vec3Argument vec3(boolean centerCorrect) {
        return new Vec3Argument(centerCorrect);
    }

    public static net.minecraft.world.phys.Vec3 getVec3(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        boolean local = reader.canRead() && reader.peek() == '^';
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            if (!reader.canRead()) throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
            char first = reader.peek();
            if ((first == '^') != local) throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, "Cannot mix world & local coordinates (everything must either use ^ or not)");
            boolean offset = first == '~' || first == '^';
            if (offset) reader.skip();
            boolean hasNumber = reader.canRead() && reader.peek() != ' ';
            int start = reader.getCursor();
            double value = hasNumber ? reader.readDouble() : 0.0D;
            boolean whole = !reader.getString().substring(start, reader.getCursor()).contains(".");
            // Whole absolute x and z name a block, so they point at its centre.
            if (!offset && centerCorrect && i != 1 && whole) value += 0.5D;
            values[i] = value;
            relative[i] = offset && !local;
        }
        return new Coordinates(values, relative, local);
    }
}
