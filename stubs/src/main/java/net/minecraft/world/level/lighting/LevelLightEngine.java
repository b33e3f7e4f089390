// Stand-in for Minecraft's LevelLightEngine: only the members Fenvilia uses.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

/**
 * The light of a level by section. It keeps the light data it is given and which chunks are lit;
 * it computes no light of its own. Light sections span the level's 24 block sections (y -64 to
 * 319) plus one below and one above.
 */
public class LevelLightEngine {
    private final Map<LightLayer, Map<Long, DataLayer>> queued = new HashMap<>();
    private final Set<Long> enabled = new HashSet<>();
    private final Set<Long> emptySections = new HashSet<>();

    public int getLightSectionCount() {
        return 26;
    }

    public int getMinLightSection() {
        return -5;
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        queued.computeIfAbsent(layer, l -> new HashMap<>()).put(SectionPos.asLong(pos.x(), pos.y(), pos.z()), data);
    }

    public void setLightEnabled(ChunkPos pos, boolean lit) {
        if (lit) enabled.add(pos.pack());
        else enabled.remove(pos.pack());
    }

    public void updateSectionStatus(SectionPos pos, boolean onlyAir) {
        long key = SectionPos.asLong(pos.x(), pos.y(), pos.z());
        if (onlyAir) emptySections.add(key);
        else emptySections.remove(key);
    }

    /** Applies the queued updates; returns how many sections changed. */
    public int runLightUpdates() {
        // This counts the queued sections without applying or clearing them, so repeated calls
        // give the same number, unlike Minecraft.
        int count = 0;
        for (Map<Long, DataLayer> layer : queued.values()) count += layer.size();
        return count;
    }
}
