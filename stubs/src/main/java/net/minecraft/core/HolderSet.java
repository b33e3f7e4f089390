// Stand-in for Minecraft's HolderSet: only the members Fenvilia uses.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

/** A set of registry entries. */
public interface HolderSet<T> {
    /** A set of the given entries. */
    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        List<Holder<T>> contents = List.of(holders);
        return contents::stream;
    }

    Stream<Holder<T>> stream();

    /** The entries of a tag. */
    public static class Named<T> implements HolderSet<T> {
        private final net.minecraft.tags.TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(net.minecraft.tags.TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public net.minecraft.tags.TagKey<T> key() {
            return key;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }
    }
}
