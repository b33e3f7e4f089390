// Stand-in for Minecraft's Identifier: only the members Fenvilia uses.
package net.minecraft.resources;

public class Identifier implements Comparable<Identifier> {
    /** Orders ids by their "namespace:path" text. */
    @Override
    public int compareTo(Identifier other) {
        // Compares the whole text, so namespace first; Minecraft compares path first, then
        // namespace.
        return toString().compareTo(other.toString());
    }

    /** Writes and reads the "namespace:path" string. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.FriendlyByteBuf, Identifier> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of(net.minecraft.network.FriendlyByteBuf::writeIdentifier, net.minecraft.network.FriendlyByteBuf::readIdentifier);
    /** Decodes from and encodes to the "namespace:path" string. */
    public static final com.mojang.serialization.Codec<Identifier> CODEC =
            com.mojang.serialization.Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);

    private static com.mojang.serialization.DataResult<Identifier> read(String text) {
        Identifier id = tryParse(text);
        return id == null ? com.mojang.serialization.DataResult.error(() -> "Not a valid identifier: " + text)
                : com.mojang.serialization.DataResult.success(id);
    }
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean validNamespace(String namespace) {
        return !namespace.isEmpty() && namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    private static boolean validPath(String path) {
        return !path.isEmpty() && path.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    /** An id from namespace and path; throws on characters an id may not hold. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }

    /** An id in the minecraft namespace. */
    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    /** Parses {@code namespace:path}, or {@code path} in the minecraft namespace; throws when invalid. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        // An empty namespace, as in ":stone", throws here; Minecraft reads it as the minecraft
        // namespace.
        return colon < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
    }

    /** Like {@link #parse}, but null when the text is no valid id. */
    public static Identifier tryParse(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
