package net.fenvilia.power.exosuit;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server-side open/close sounds for exosuit mechanisms (shoulder guns, wrist
 * missiles, flares, arm lasers and propulsion grenades). Each player's open
 * mechanisms are kept as a bit set and a cue plays for every bit that changes. */
public final class SuitMechanismSounds {
    /**
     * Volume and pitch apply to both open and close sounds.
     */
    private record Cue(String open, String close, float volume, float pitch) {}

    /** Indexed by the bit positions set in {@link #tick}. */
    private static final Cue[] CUES = {
            new Cue("exosuit_shoulder_open", "exosuit_shoulder_close", 1f, 1f),
            new Cue("exosuit_launcher_open", "exosuit_launcher_close", 1f, 1f),
            new Cue("exosuit_helmet_open", "exosuit_helmet_open", 1f, .8f),
            new Cue("exosuit_launcher_open", "exosuit_launcher_close", 1f, 1f),
            new Cue("exosuit_helmet_open", "exosuit_helmet_open", .65f, 1.2f),
            new Cue("exosuit_helmet_open", "exosuit_helmet_open", .65f, 1.2f),
            new Cue("exosuit_helmet_open", "exosuit_helmet_open", .65f, 1f),
            new Cue("exosuit_helmet_open", "exosuit_helmet_open", .65f, 1f)
    };
    /**
     * Last seen bit set per player; absent means all closed.
     */
    private static final Map<ServerPlayer, Integer> OPEN = new WeakHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p) tick(p);
        });
        // Drops state on logout and server stop so a rejoin starts from all closed.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> OPEN.remove(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> OPEN.clear());
    }

    /** Returns the bits that differ between two states. */
    static int transitions(int before, int after) {
        // XOR keeps the bits set on exactly one side, i.e. mechanisms that opened or closed.
        return before ^ after;
    }

    private static void tick(ServerPlayer p) {
        // Clearing state here means the next valid tick compares against 0, so any open mechanism
        // plays its open cue again.
        if (!p.isAlive() || p.isSpectator() || SuitWear.fitting(p)) { OPEN.remove(p); return; }
        int next = 0;
        if (ShoulderGuns.available(p) && ShoulderGuns.wants(p)) next |= 1 << 0;
        if (WristMissiles.openRequested(p, false)) next |= 1 << 1;
        if (WristMissiles.openRequested(p, true)) next |= 1 << 2;
        if (FlareSystems.wants(p)) next |= 1 << 3;
        if (ArmLasers.open(p, 0)) next |= 1 << 4;
        if (ArmLasers.open(p, 1)) next |= 1 << 5;
        if (PropulsionGrenades.open(p, 0)) next |= 1 << 6;
        if (PropulsionGrenades.open(p, 1)) next |= 1 << 7;
        int before = OPEN.getOrDefault(p, 0);
        // Stored before filtering, so skipped cues still count as observed and don't replay.
        OPEN.put(p, next);
        int changed = transitions(before, next);
        for (int i = 0; i < CUES.length; i++) {
            if ((changed & (1 << i)) == 0) continue;
            // Heavy models play no cue for bits 1 and 2.
            if ((i == 1 || i == 2) && SuitModels.heavy(p.getItemBySlot(EquipmentSlot.CHEST)))
                continue;
            // Bit 3 is checked against the leggings as part 2; every other bit against the
            // chestplate as part 1.
            EquipmentSlot slot = i == 3 ? EquipmentSlot.LEGS : EquipmentSlot.CHEST;
            int part = i == 3 ? 2 : 1;
            if (!SuitModels.validRigPart(p.getItemBySlot(slot), part)) continue;
            Cue cue = CUES[i];
            // The bit's value in next picks open versus close.
            String sound = (next & (1 << i)) != 0 ? cue.open : cue.close;
            if (i == 2 && !ShoulderBunker.worn(p)) {
                // Without the shoulder bunker, bit 2 uses the launcher sounds at normal pitch.
                sound = (next & (1 << 2)) != 0 ? "exosuit_launcher_open" : "exosuit_launcher_close";
            }
            // The pitch override must match the sound override above, or launcher sounds would
            // play at the bunker pitch.
            RepulsorAbility.sound(p, sound, cue.volume,
                    i == 2 && !ShoulderBunker.worn(p) ? 1f : cue.pitch);
        }
    }

    private SuitMechanismSounds() {}
}
