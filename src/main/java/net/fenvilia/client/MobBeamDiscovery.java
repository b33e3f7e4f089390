/*
 * Caches, per mob, weak references to the beam ability instances among its powers, so per-tick
 * callers do not walk every power each time. The cache is keyed weakly by mob and rebuilt whenever
 * the power handler returns a different powers collection object.
 */
package net.fenvilia.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.BeamAbility;

public final class MobBeamDiscovery {
    private record Entry(
            WeakReference<Collection<PowerInstance>> powers,
            List<WeakReference<AbilityInstance<?>>> beams) {}

    private static final Map<Mob, Entry> CACHE = new WeakHashMap<>();

    private MobBeamDiscovery() {}

    /**
     * Callers must check each reference for null, since the ability instances are held only
     * weakly.
     */
    public static List<WeakReference<AbilityInstance<?>>> beams(Mob mob) {
        EntityPowerHandler handler = PowerUtil.getPowerHandler(mob);
        // A mob without a power handler has its cache entry dropped and gets an empty list.
        if (handler == null) {
            CACHE.remove(mob);
            return List.of();
        }

        Collection<PowerInstance> powers = handler.getPowers();
        Entry entry = CACHE.get(mob);
        // Staleness is judged by the identity of the powers collection, not its contents, so the
        // list is rebuilt only when a different collection object is returned.
        if (entry == null || entry.powers.get() != powers) {
            ArrayList<WeakReference<AbilityInstance<?>>> ownedBeams =
                    new ArrayList<>();
            for (PowerInstance power : powers) {
                for (AbilityInstance<?> ability
                        : power.getAbilities().values()) {
                    if (ability.getAbility() instanceof BeamAbility) {
                        ownedBeams.add(new WeakReference<>(ability));
                    }
                }
            }
            // The beam list is stored as an immutable copy and the powers collection only weakly.
            entry = new Entry(new WeakReference<>(powers), List.copyOf(ownedBeams));
            CACHE.put(mob, entry);
        }
        return entry.beams;
    }

    public static void remove(Mob entity) {
        CACHE.remove(entity);
    }

    public static void clear() {
        CACHE.clear();
    }
}
