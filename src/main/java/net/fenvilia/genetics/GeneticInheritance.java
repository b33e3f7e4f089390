/*
 * Breeds a child genome from two parent genomes. For each trait, each parent passes on its
 * expressed value or, at the expression chance, one of its two hidden alleles. The child then
 * expresses one allele or a value between the two. Power traits are filtered to inheritable ids
 * and kept unique across the three slots through a shared occupied set, which the optional single
 * mutation also respects.
 */
package net.fenvilia.genetics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.random.RandomGenerator;

public final class GeneticInheritance {
    private GeneticInheritance() {
    }

    public record Result(Genome genome, Optional<GeneticTrait> mutation) {
    }

    public static Result breed(
            Genome mother,
            Genome father,
            RandomGenerator random,
            double expressionPercent,
            double mutationPercent,
            java.util.List<Integer> inheritablePowers
    ) {
        // Both chances are checked before any random draw; values outside 0–100, or values that
        // are not finite, throw IllegalArgumentException.
        chance(expressionPercent);
        chance(mutationPercent);
        HashMap<String, Genome.Gene> traits = new HashMap<>();
        HashSet<Integer> occupied = new HashSet<>();
        for (GeneticTrait trait : GeneticTrait.values()) {
            int maternal = contribution(mother.gene(trait), random, expressionPercent);
            int paternal = contribution(father.gene(trait), random, expressionPercent);

            if (trait.power()) {
                // A power id not in inheritablePowers drops to 0, meaning no power.
                maternal = maternal == 0 || inheritablePowers.contains(maternal) ? maternal : 0;
                paternal = paternal == 0 || inheritablePowers.contains(paternal) ? paternal : 0;
            } else {
                // Other traits are clamped into range. A missing parent gene reads as 0, which
                // clamping raises to 1 for MAIN_COLOR.
                maternal = Math.clamp(maternal, trait.minimum(), trait.maximum());
                paternal = Math.clamp(paternal, trait.minimum(), trait.maximum());
            }

            int expressed;
            if (trait.categorical()) {
                expressed = random.nextBoolean() ? maternal : paternal;
            } else {
                // Numeric traits express a uniform value between the alleles, inclusive: alleles
                // 40 and 70 give any value from 40 to 70.
                expressed = random.nextInt(Math.min(maternal, paternal), Math.max(maternal, paternal) + 1);
            }

            if (trait.power()) {
                // A power already expressed in an earlier slot falls back to the other allele, and
                // to 0 if that one is taken too, so no two slots share a power.
                if (expressed != 0 && occupied.contains(expressed)) {
                    int other = expressed == maternal ? paternal : maternal;
                    expressed = occupied.contains(other) ? 0 : other;
                }
                if (expressed != 0) occupied.add(expressed);
            }

            traits.put(trait.path(), new Genome.Gene(expressed, maternal, paternal));
        }

        Optional<GeneticTrait> mutation = Optional.empty();
        // At most one trait mutates, chosen uniformly from all traits.
        if (random.nextDouble() * 100.0D < mutationPercent) {
            GeneticTrait trait = GeneticTrait.values()[random.nextInt(GeneticTrait.values().length)];
            Genome.Gene previous = traits.get(trait.path());
            int value;
            if (trait.power()) {
                // Freeing the old power lets the mutation roll it again. The candidates are 0 plus
                // each distinct unused inheritable power.
                occupied.remove(previous.expressed());
                java.util.ArrayList<Integer> candidates = new java.util.ArrayList<>();
                candidates.add(0);
                inheritablePowers.stream()
                        .filter(p -> p != 0 && !occupied.contains(p))
                        .distinct()
                        .forEach(candidates::add);
                value = candidates.get(random.nextInt(candidates.size()));
            } else {
                value = random.nextInt(trait.minimum(), trait.maximum() + 1);
            }
            // The mutated value replaces both the expressed value and the maternal allele; the
            // paternal allele is kept.
            traits.put(trait.path(), new Genome.Gene(value, value, previous.paternal()));
            mutation = Optional.of(trait);
        }
        return new Result(new Genome(traits), mutation);
    }

    private static int contribution(Genome.Gene gene, RandomGenerator random, double chance) {
        // With a chance of 20, one draw in five passes a random hidden allele and the rest pass
        // the expressed value.
        return random.nextDouble() * 100.0D < chance
                ? random.nextBoolean() ? gene.maternal() : gene.paternal()
                : gene.expressed();
    }

    private static void chance(double value) {
        if (!Double.isFinite(value) || value < 0.0D || value > 100.0D) {
            throw new IllegalArgumentException("Chance must be 0-100 percent");
        }
    }
}
