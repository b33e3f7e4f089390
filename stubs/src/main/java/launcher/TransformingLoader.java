// Part of the stand-in host (the loader's class loading): loads the game stand-ins and the mod through Mixin.
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.function.BinaryOperator;

/**
 * Loads the game's, the loader's, the other mods' and this mod's classes itself, each one passed
 * through the mixin transformer, as the real loader does; the libraries (Mixin, ASM, Gson, ...) and
 * the launcher come from the parent.
 */
final class TransformingLoader extends URLClassLoader {
    private static final List<String> OWN = List.of("net.minecraft.", "com.mojang.", "net.neoforged.", "net.threetag.",
            "com.zigythebird.", "top.theillusivec4.", "team.unnamed.", "net.fenvilia.", "launcher.game.");

    static {
        registerAsParallelCapable();
    }

    private BinaryOperator<Object> transformer = (name, bytes) -> bytes;

    TransformingLoader(URL[] urls, ClassLoader parent) {
        super("fenvilia-game", urls, parent);
    }

    /** Sets what each class's bytes pass through before they are defined: (name, bytes) to bytes. */
    void setTransformer(BinaryOperator<Object> transformer) {
        this.transformer = transformer;
    }

    static boolean owns(String name) {
        return OWN.stream().anyMatch(name::startsWith);
    }

    /** The class file as it stands on the class path, or null. */
    byte[] rawBytes(String name) throws IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!owns(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = rawBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                byte[] out = (byte[]) transformer.apply(name, bytes);
                loaded = defineClass(name, out, 0, out.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
