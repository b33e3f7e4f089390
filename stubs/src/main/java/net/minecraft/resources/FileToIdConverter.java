// Stand-in for Minecraft's FileToIdConverter: only the members Fenvilia uses.
package net.minecraft.resources;

public class FileToIdConverter {
    /** The files under this converter's directory with its extension. */
    public java.util.Map<Identifier, net.minecraft.server.packs.resources.Resource> listMatchingResources(net.minecraft.server.packs.resources.ResourceManager resources) {
        return resources.listResources(prefix, id -> id.getPath().endsWith(extension));
    }
    private final String prefix;

    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    /** The converter for the .json files under directory {@code name}. */
    public static FileToIdConverter json(String name) {
        return new FileToIdConverter(name, ".json");
    }

    /** The id of a file under this converter's directory: {@code ns:prefix/a/b.json} gives {@code ns:a/b}. */
    public Identifier fileToId(Identifier file) {
        String path = file.getPath();
        return Identifier.fromNamespaceAndPath(file.getNamespace(),
                path.substring(prefix.length() + 1, path.length() - extension.length()));
    }
}
