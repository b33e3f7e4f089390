// Part of the stand-in host: NeoForge's enum extension, adding the constants a mod's enumextensions.json declares.
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Adds new constants to enums as NeoForge does: each entry names the enum (internal name) and the
 * constant; the constant is built with the enum's (name, ordinal) constructor and appended to its
 * values, so {@code valueOf} and {@code values()} see it.
 */
public final class EnumExtender {
    private final Map<String, List<String>> constants = new LinkedHashMap<>();

    /** Reads the extension files the mods.toml names; none when it names none. */
    public EnumExtender(ClassLoader loader, List<String> files) throws IOException {
        for (String file : files) {
            try (InputStream in = loader.getResourceAsStream(file)) {
                if (in == null) throw new IOException("Missing enum extension file " + file);
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement entry : root.getAsJsonArray("entries")) {
                    JsonObject e = entry.getAsJsonObject();
                    // Any constructor other than ()V is rejected here. NeoForge's enum extension
                    // can also build constants whose constructors take extra arguments, which the
                    // entry supplies.
                    if (!e.get("constructor").getAsString().equals("()V")) {
                        throw new IOException("Only enum constants without constructor arguments are supported: " + e);
                    }
                    constants.computeIfAbsent(e.get("enum").getAsString(), k -> new ArrayList<>()).add(e.get("name").getAsString());
                }
            }
        }
    }

    /** The class's bytes with the declared constants added, or the bytes unchanged. */
    public byte[] transform(String name, byte[] bytes) {
        // Enums are extended here without checking that they implement IExtensibleEnum, which
        // NeoForge requires of every enum it extends.
        List<String> added = constants.get(name.replace('.', '/'));
        if (added == null) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        String owner = node.name;
        String desc = "L" + owner + ";";
        int ordinal = (int) node.fields.stream().filter(f -> (f.access & Opcodes.ACC_ENUM) != 0).count();
        InsnList code = new InsnList();
        for (String constant : added) {
            node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, constant, desc, null, null));
            code.add(new TypeInsnNode(Opcodes.NEW, owner));
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(constant));
            code.add(new LdcInsnNode(ordinal));
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, "<init>", "(Ljava/lang/String;I)V", false));
            code.add(new FieldInsnNode(Opcodes.PUTSTATIC, owner, constant, desc));
            code.add(new FieldInsnNode(Opcodes.GETSTATIC, owner, "$VALUES", "[" + desc));
            code.add(new LdcInsnNode(ordinal + 1));
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/util/Arrays", "copyOf", "([Ljava/lang/Object;I)[Ljava/lang/Object;", false));
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, "[" + desc));
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(ordinal));
            code.add(new FieldInsnNode(Opcodes.GETSTATIC, owner, constant, desc));
            code.add(new InsnNode(Opcodes.AASTORE));
            code.add(new FieldInsnNode(Opcodes.PUTSTATIC, owner, "$VALUES", "[" + desc));
            ordinal++;
        }
        for (MethodNode method : node.methods) {
            if (!method.name.equals("<clinit>")) continue;
            for (var insn : method.instructions.toArray()) {
                if (insn.getOpcode() == Opcodes.RETURN) method.instructions.insertBefore(insn, copy(code));
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static InsnList copy(InsnList code) {
        InsnList out = new InsnList();
        for (var insn : code.toArray()) out.add(insn.clone(Map.of()));
        return out;
    }
}
