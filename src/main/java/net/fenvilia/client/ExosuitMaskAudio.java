/*
 * Intercepts the helmet close sound on the client and pins it to the nearest player wearing a
 * valid helmet. It then replays the sound from the client tick once that wearer's mask animation
 * timer has stayed in its landing window for two consecutive ticks. receive runs at highest
 * priority to cancel the sound and fill the shared PENDING list, and tick drains that list. The
 * replaying flag stops receive from capturing the replayed sound a second time. Both listeners
 * only exist after register is called.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.exosuit.SuitModels;
import net.fenvilia.power.exosuit.SuitParts;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Holds back the helmet close sound until the wearer's mask animation has settled, then replays it. */
final class ExosuitMaskAudio {

    private static final Identifier CLOSE = Identifier.parse("fenvilia:exosuit_helmet_close");

    /**
     * Holds one queued sound per wearer. age counts ticks since queueing, for the 40-tick timeout,
     * and settled counts consecutive ticks the timer spent inside the landing window.
     */
    private static final class Pending {
        final Player owner;
        final SoundInstance sound;
        int age;
        int settled;

        Pending(Player owner, SoundInstance sound) {
            this.owner = owner;
            this.sound = sound;
        }
    }

    private static final ArrayList<Pending> PENDING = new ArrayList<>();
    private static boolean replaying;

    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ExosuitMaskAudio::receive);
        NeoForge.EVENT_BUS.addListener(ExosuitMaskAudio::tick);
    }

    /**
     * Reads the mask ability's animation timer from the power bound to part 0. It returns -1 when
     * there is no power or no mask ability, which tick treats as not settled.
     */
    private static int timer(Player p) {
        PowerInstance power = SuitModels.powerForPart(p, 0);
        AbilityInstance<?> mask = power == null ? null : AbilityLookup.get(power, "mask");
        return mask == null ? -1 : mask.getAnimationTimerValue();
    }

    // Assigns a close sound to the nearest helmet wearer and queues it.
    private static void receive(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        Minecraft mc = Minecraft.getInstance();
        if (replaying || sound == null || !sound.getIdentifier().equals(CLOSE) || mc.level == null) {
            return;
        }
        Player owner = null;
        // The limit is a squared distance, so only wearers whose eyes are within 2 blocks of the
        // sound position can claim it.
        double nearest = 4.0;
        for (AbstractClientPlayer player : mc.level.players()) {
            if (SuitModels.validRigPart(player.getItemBySlot(EquipmentSlot.HEAD), 0)) {
                double d = player.getEyePosition().distanceToSqr(new Vec3(sound.getX(), sound.getY(), sound.getZ()));
                if (d < nearest) {
                    nearest = d;
                    owner = player;
                }
            }
        }
        if (owner == null) {
            return;
        }
        event.setSound(null); // replayed from tick once the mask has closed
        if (SuitParts.maskOpen(owner)) {
            return; // mask is open, the sound is dropped
        }
        Player chosen = owner;
        // Only the newest close sound per wearer is kept: a sound still waiting for the same
        // player is replaced, and its age starts again.
        PENDING.removeIf(p -> p.owner == chosen);
        PENDING.add(new Pending(owner, sound));
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // An entry is dropped when the world changed, the owner was removed, 40 ticks passed,
            // the mask reopened, or the helmet is no longer a valid part-0 rig. Because of
            // short-circuiting, age only advances when the first three checks pass.
            if (mc.level == null || p.owner.level() != mc.level || p.owner.isRemoved() || ++p.age > 40
                    || SuitParts.maskOpen(p.owner)
                    || !SuitModels.validRigPart(p.owner.getItemBySlot(EquipmentSlot.HEAD), 0)) {
                it.remove();
                continue;
            }
            // A Mark 5 helmet counts as landed once the timer is 10 or below, while other helmets
            // need 0. For example, a Mark 5 timer of 12 resets settled, and a timer of 8 counts.
            int landing = SuitModels.mark5(p.owner.getItemBySlot(EquipmentSlot.HEAD)) ? 10 : 0;
            int phase = timer(p.owner);
            if (phase < 0 || phase > landing) {
                p.settled = 0;
                continue;
            }
            // Two consecutive in-window ticks are required, so a single reading while the timer
            // passes through the window does not trigger playback.
            if (++p.settled < 2) {
                continue;
            }
            it.remove();
            // The flag is held around play so that receive ignores the PlaySoundEvent raised by
            // this call instead of queueing the sound again.
            replaying = true;
            try {
                mc.getSoundManager().play(p.sound);
            } finally {
                replaying = false;
            }
        }
    }

    private ExosuitMaskAudio() {}
}
