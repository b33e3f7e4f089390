/*
 * Serializes genomes: each gene becomes an object with three int fields, and each genome a traits
 * map keyed by trait path.
 */
package net.fenvilia.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

final class GenomeCodecs {
    private GenomeCodecs() {
    }

    private static final Codec<Genome.Gene> GENE = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("expressed").forGetter(Genome.Gene::expressed),
            Codec.INT.fieldOf("maternal").forGetter(Genome.Gene::maternal),
            Codec.INT.fieldOf("paternal").forGetter(Genome.Gene::paternal)
    ).apply(i, Genome.Gene::new));

    /**
     * Decoding goes through the Genome constructor, which copies the map.
     */
    static final MapCodec<Genome> GENOME = Codec.unboundedMap(Codec.STRING, GENE)
            .fieldOf("traits")
            .xmap(Genome::new, Genome::traits);

}
