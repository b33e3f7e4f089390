/*
 * Tests genome storage and breeding. GenomeCodecs.GENOME decodes genomes from JSON keyed by trait
 * path. GeneticInheritance.breed takes two parent genomes, a random source, two percentage chances
 * and a list of inheritable power ids, and returns a child genome with an optional mutated trait.
 * The tests check numeric blending, categorical traits, power filtering and forced mutation over
 * fixed seeds.
 */
package net.fenvilia.genetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import org.junit.jupiter.api.Test;

/** Genome storage and the breeding rule that passes genes on to offspring. */
class GeneticsTest {
    /**
     * Builds a Genome from typed traits by keying each gene on the trait's path, which is the same
     * key the codec uses.
     */
    private static Genome genome(Map<GeneticTrait, Genome.Gene> genes) {
        Map<String, Genome.Gene> traits = new HashMap<>();
        genes.forEach((trait, gene) -> traits.put(trait.path(), gene));
        return new Genome(traits);
    }

    @Test
    void genomeCodecReadsStoredTraitsAndMissingTraitsAreFounderZero() {
        // Each stored gene needs expressed, maternal and paternal values. A gene with only
        // expressed set is rejected.
        var json = JsonParser.parseString(
                "{\"traits\":{\"attribute/strength\":{\"expressed\":40,\"maternal\":30,\"paternal\":50}}}");
        Genome genome = GenomeCodecs.GENOME.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
        assertEquals(new Genome.Gene(40, 30, 50), genome.gene(GeneticTrait.STRENGTH));
        // A trait missing from the map reads as a founder gene of 0 instead of failing.
        assertEquals(Genome.Gene.founder(0), genome.gene(GeneticTrait.SPEED));
        // Re-encoding must give back exactly the input JSON, so defaulted traits are not written
        // out.
        assertEquals(json, GenomeCodecs.GENOME.codec().encodeStart(JsonOps.INSTANCE, genome).getOrThrow());
        assertTrue(GenomeCodecs.GENOME.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"traits\":{\"attribute/speed\":{\"expressed\":1}}}")).isError());
    }

    @Test
    void breedingRefusesChancesOutsideZeroToHundredPercent() {
        var random = new SplittableRandom(1);
        // The fourth and fifth arguments are percentages. 101 and NaN both fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> GeneticInheritance.breed(Genome.EMPTY, Genome.EMPTY, random, 101, 0, List.of()));
        assertThrows(IllegalArgumentException.class,
                () -> GeneticInheritance.breed(Genome.EMPTY, Genome.EMPTY, random, 0, Double.NaN, List.of()));
    }

    @Test
    void childExpressesValuesBetweenItsParentsAlleles() {
        Genome mother = genome(Map.of(GeneticTrait.STRENGTH, Genome.Gene.founder(30), GeneticTrait.MAIN_COLOR, Genome.Gene.founder(3)));
        Genome father = genome(Map.of(GeneticTrait.STRENGTH, Genome.Gene.founder(50), GeneticTrait.MAIN_COLOR, Genome.Gene.founder(7)));
        // Fifty seeds, with both chances at zero. Each parent passes its allele unchanged, and the
        // child's strength lands between 30 and 50.
        for (int seed = 0; seed < 50; seed++) {
            var child = GeneticInheritance.breed(mother, father, new SplittableRandom(seed), 0, 0, List.of()).genome();
            Genome.Gene strength = child.gene(GeneticTrait.STRENGTH);
            assertEquals(30, strength.maternal());
            assertEquals(50, strength.paternal());
            assertTrue(strength.expressed() >= 30 && strength.expressed() <= 50, "strength " + strength);
            // The colour is categorical: one parent's whole allele, never a blend.
            assertTrue(List.of(3, 7).contains(child.gene(GeneticTrait.MAIN_COLOR).expressed()));
        }
    }

    @Test
    void inheritedPowersAreFilteredAndNeverExpressedTwice() {
        // Two slots carry power 5 and a third carries power 9, while only power 5 is listed as
        // inheritable.
        Map<GeneticTrait, Genome.Gene> mom = new EnumMap<>(GeneticTrait.class);
        mom.put(GeneticTrait.POWER_1, Genome.Gene.founder(5));
        mom.put(GeneticTrait.POWER_2, Genome.Gene.founder(5));
        mom.put(GeneticTrait.POWER_3, Genome.Gene.founder(9));
        Genome parent = genome(mom);
        for (int seed = 0; seed < 50; seed++) {
            var child = GeneticInheritance.breed(parent, parent, new SplittableRandom(seed), 0, 0, List.of(5)).genome();
            assertEquals(5, child.gene(GeneticTrait.POWER_1).expressed());
            // The second slot holds the same power, which the first already expresses.
            assertEquals(0, child.gene(GeneticTrait.POWER_2).expressed());
            // Power 9 is not inheritable, so it is dropped from both alleles.
            assertEquals(new Genome.Gene(0, 0, 0), child.gene(GeneticTrait.POWER_3));
        }
    }

    @Test
    void certainMutationRewritesOneTraitAndNamesIt() {
        Genome parent = genome(Map.of(GeneticTrait.MAIN_COLOR, Genome.Gene.founder(4)));
        // A 100 percent mutation chance forces a mutation, and the result names the trait it
        // rewrote.
        var result = GeneticInheritance.breed(parent, parent, new SplittableRandom(3), 0, 100, List.of());
        GeneticTrait mutated = result.mutation().orElseThrow();
        Genome.Gene gene = result.genome().gene(mutated);
        assertEquals(gene.expressed(), gene.maternal());
        // The mutated value becomes the maternal allele and stays at or above the trait's minimum.
        // Only power traits may go past the maximum.
        assertTrue(gene.expressed() >= mutated.minimum() && (mutated.power() || gene.expressed() <= mutated.maximum()));
    }
}
