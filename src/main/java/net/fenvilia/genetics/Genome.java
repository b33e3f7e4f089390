/*
 * Holds a creature's genes as an immutable map from trait path to expressed, maternal and paternal
 * values.
 */
package net.fenvilia.genetics;

import java.util.Map;

public record Genome(Map<String, Gene> traits) {
    public static final Genome EMPTY = new Genome(Map.of());

    public Genome {
        traits = Map.copyOf(traits);
    }

    public Gene gene(GeneticTrait trait) {
        // A trait with no entry reads as all zeros.
        return traits.getOrDefault(trait.path(), Gene.founder(0));
    }

    public record Gene(int expressed, int maternal, int paternal) {
        public static Gene founder(int value) {
            return new Gene(value, value, value);
        }
    }
}
