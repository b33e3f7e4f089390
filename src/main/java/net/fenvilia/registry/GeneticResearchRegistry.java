/*
 * Holds genetic research trait definitions, loaded from the bundled genetic_research resource and
 * looked up by their own id.
 */
package net.fenvilia.registry;

import net.fenvilia.research.GeneticResearch;

public final class GeneticResearchRegistry {
    public static final ContentRegistry<GeneticResearch.Definition> TRAITS =
            new ContentRegistry<>("genetic_research", GeneticResearch.Definition.class, GeneticResearch.Definition::id);

    private GeneticResearchRegistry() {
    }
}
