/*
 * Keeps a saved genome attachment on living entities and links it to the per-trait attachments
 * that hold each trait's current expressed value. snapshot and capture turn those attachments into
 * a genome and reuse saved genes whose expressed value still matches. apply runs the other way: it
 * writes a genome's values out to the attachments and then stores the genome. read is the shared
 * conversion, where boolean flag traits become 1 or 0 and an absent attachment counts as 0. The
 * genome attachment defaults to Genome.EMPTY, is serialized with GenomeCodecs.GENOME and is copied
 * on death.
 */
package net.fenvilia.genetics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.player.PlayerAttachments;

/** Attachment persistence and death copy for the immutable genome representation. */
public final class GenomeData {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /**
     * copyOnDeath lets a player keep the stored genome across death, instead of falling back to
     * the empty default.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Genome>> GENOME =
            TYPES.register("genetics/genome", () -> AttachmentType.builder(() -> Genome.EMPTY)
                    .serialize(GenomeCodecs.GENOME)
                    .copyOnDeath()
                    .build());

    private GenomeData() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public static boolean has(LivingEntity entity) {
        return entity.hasData(GENOME);
    }

    /** Builds a genome from the current expressed values, keeping saved genes whose expression still matches. */
    public static Genome snapshot(LivingEntity entity) {
        // Checking has first and using EMPTY avoids getData attaching a default genome as a side
        // effect of a plain read.
        Genome current = has(entity) ? entity.getData(GENOME) : Genome.EMPTY;
        Map<String, Genome.Gene> traits = new HashMap<>();
        for (GeneticTrait trait : GeneticTrait.values()) {
            int value = read(entity, trait);
            Genome.Gene existing = current.traits().get(trait.path());
            // A saved gene is kept only when its expressed value equals the live one. For example,
            // a saved gene expressing 3 with a live value of 5 is replaced by a founder gene of 5.
            traits.put(trait.path(), existing != null && existing.expressed() == value
                    ? existing : Genome.Gene.founder(value));
        }
        return new Genome(traits);
    }

    /** Stores a fresh snapshot when none is saved or the saved genome differs from it. */
    public static void capture(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        Genome snapshot = snapshot(entity);
        // The genome is written only when missing or different, so an unchanged genome is not
        // replaced on every call.
        if (!has(entity) || !entity.getData(GENOME).equals(snapshot)) {
            entity.setData(GENOME, snapshot);
        }
    }

    public static int read(LivingEntity entity, GeneticTrait trait) {
        if (trait.flag()) {
            AttachmentType<Boolean> type = PlayerAttachments.type(trait.attachment());
            return entity.hasData(type) && entity.getData(type) ? 1 : 0;
        }
        AttachmentType<Integer> type = PlayerAttachments.type(trait.attachment());
        return entity.hasData(type) ? entity.getData(type) : 0;
    }

    /** Writes the genome's expressed values to the trait attachments and stores the genome. */
    public static void apply(LivingEntity entity, Genome genome) {
        for (GeneticTrait trait : GeneticTrait.values()) {
            int value = genome.gene(trait).expressed();
            if (trait.flag()) {
                PlayerAttachments.set(entity, trait.attachment(), value != 0);
            } else {
                PlayerAttachments.set(entity, trait.attachment(), value);
            }
        }
        // The genome is stored after the trait attachments are written, and colors are initialized
        // last so they see the newly applied values.
        entity.setData(GENOME, genome);
        PowerColors.initialize(entity);
    }
}
