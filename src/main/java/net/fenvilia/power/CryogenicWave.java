package net.fenvilia.power;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The blizzard wave: a ring that travels outward from where its caster stood, one block per
 * server tick, up to {@code size} blocks. Every step freezes the living entities the wave has
 * reached (through {@link CryokinesisService#freeze}, which skips the caster and immune entities)
 * and ices the ground under the ring (through {@link CryogenicSpread}'s ground freezing).
 */
public final class CryogenicWave {
    /**
     * The centre is fixed at start, so the wave keeps travelling from where the caster stood even
     * if the caster moves.
     */
    private record Wave(WeakReference<LivingEntity> owner, ServerLevel level, BlockPos center, int size,
                        boolean permanent, int freezeTicks, int radius) {
    }

    private static final List<Wave> WAVES = new ArrayList<>();

    private CryogenicWave() {
    }

    /**
     * Starts a wave around the entity. Nothing happens on the client or for a size below 1. The
     * first step runs on the next server tick.
     */
    public static void start(LivingEntity entity, int size, boolean permanent, int freezeTicks) {
        if (!(entity.level() instanceof ServerLevel level) || size < 1) return;
        // The radius starts at 1, so the wave never ices ring 0, the caster's own column. A size
        // of 3 runs 3 ticks with radius 1, 2 and 3.
        WAVES.add(new Wave(new WeakReference<>(entity), level, entity.blockPosition(), size, permanent, freezeTicks, 1));
    }

    /** Hooks the per-tick wave steps on the game bus and drops running waves when the server stops. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> WAVES.clear());
    }

    private static void tick() {
        // Backwards, so removing index i never shifts a wave not yet visited.
        for (int i = WAVES.size() - 1; i >= 0; i--) {
            Wave wave = WAVES.get(i);
            LivingEntity owner = wave.owner().get();
            // The freeze is attributed to its caster, so a wave ends with a caster that is gone,
            // dead or in another level.
            if (owner == null || !owner.isAlive() || owner.level() != wave.level()) {
                // Removed before any freeze, so nothing is frozen or iced for a caster that is
                // gone.
                WAVES.remove(i);
                continue;
            }
            // Entities inside the front were reached earlier; freezing them again only restarts
            // their freeze, so the whole disk up to the front is frozen each step.
            CryokinesisService.freeze(wave.level(), owner, wave.center().getCenter(), wave.radius(), wave.freezeTicks());
            // Only the front ring is iced each step; the earlier rings were iced on earlier ticks.
            CryogenicSpread.freezeRing(wave.level(), owner, wave.center(), wave.radius(), wave.permanent());
            // The step at radius == size still runs before removal, so the last ring reached is
            // size.
            if (wave.radius() >= wave.size()) WAVES.remove(i);
            else WAVES.set(i, new Wave(wave.owner(), wave.level(), wave.center(), wave.size(), wave.permanent(),
                    wave.freezeTicks(), wave.radius() + 1));
        }
    }
}
