// Stand-in for Minecraft's LevelRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.SectionPos;

/** Draws the level; keeps the sections marked for rebuilding. */
public class LevelRenderer {
    private final Set<Long> dirtySections = new HashSet<>();

    /** Marks a section so its geometry is rebuilt before the next frame. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }
}
