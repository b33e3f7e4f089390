// Stand-in for Minecraft's ResourceManager: only the members Fenvilia uses.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * The files of the loaded packs: here the mods' resources on the class path, under one root
 * ({@code data} for the server, {@code assets} for the client). {@code ns:path} is the file
 * {@code <root>/ns/path}.
 */
public class ResourceManager {
    private final String root;
    private final ClassLoader loader;

    public ResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    /** Opens the file; throws when no pack has it. */
    public java.io.InputStream open(Identifier id) throws IOException {
        return getResourceOrThrow(id).open();
    }

    /** Opens the file as UTF-8 text; throws when no pack has it. */
    public java.io.BufferedReader openAsReader(Identifier id) throws IOException {
        return getResourceOrThrow(id).openAsReader();
    }

    public Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** The files under {@code directory} in every namespace whose ids pass {@code filter}, by id. */
    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>(java.util.Comparator.comparing(Identifier::toString));
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL base = roots.nextElement();
                // Only class-path roots that are directories or jars are searched; others are
                // skipped. The game reads from the loaded pack list instead of the class path.
                if (base.getProtocol().equals("file")) listDirectory(Path.of(base.toURI()), directory, filter, found);
                else if (base.getProtocol().equals("jar")) listJar(((JarURLConnection) base.openConnection()).getJarFile(), directory, filter, found);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private void listDirectory(Path base, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path namespace : namespaces.toList()) {
                Path start = namespace.resolve(directory);
                if (!Files.isDirectory(start)) continue;
                try (Stream<Path> files = Files.walk(start)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        Identifier id = Identifier.tryParse(namespace.getFileName() + ":" + namespace.relativize(file).toString().replace('\\', '/'));
                        // When two roots hold the same id, the file found first on the class path
                        // is kept. The game keeps the file from the highest-priority pack.
                        if (id != null && filter.test(id)) found.putIfAbsent(id, new Resource(file.toUri().toURL()));
                    }
                }
            }
        }
    }

    private void listJar(JarFile jar, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        for (JarEntry entry : java.util.Collections.list(jar.entries())) {
            String name = entry.getName();
            if (entry.isDirectory() || !name.startsWith(root + "/")) continue;
            String rest = name.substring(root.length() + 1);
            int slash = rest.indexOf('/');
            if (slash < 0 || !rest.startsWith(directory + "/", slash + 1)) continue;
            Identifier id = Identifier.tryParse(rest.substring(0, slash) + ":" + rest.substring(slash + 1));
            URL url = loader.getResource(name);
            if (id != null && url != null && filter.test(id)) found.putIfAbsent(id, new Resource(url));
        }
    }
}
