package net.fenvilia.power.exosuit;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.fenvilia.power.AbilityLookup;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Plays helmet mask sounds: the open sound right away, and the closing sounds
 * as the mask ability's animation timer runs down. */
public final class SuitMaskSounds {
    /**
     * Tracks one pending close for a specific helmet stack, with flags so each cue plays once.
     */
    private static final class Closing {
        final ItemStack helmet;
        boolean landed, tightened;

        Closing(ItemStack h) {
            helmet = h;
        }
    }

    /**
     * Weak keys drop entries for players that are gone.
     */
    private static final Map<ServerPlayer, Closing> CLOSING = new WeakHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p) tick(p);
        });
    }

    /** Called when the mask is toggled. Closing sounds are timed from the mask
     * ability's animation timer on later ticks. */
    static void changed(ServerPlayer p, ItemStack helmet, boolean open) {
        // Any toggle cancels a pending close, so reopening mid-animation plays no closing cues.
        CLOSING.remove(p);
        if (open) play(p, "exosuit_helmet_open");
        else CLOSING.put(p, new Closing(helmet));
    }

    private static void tick(ServerPlayer p) {
        Closing c = CLOSING.get(p);
        if (c == null) return;
        ItemStack helmet = c.helmet;
        // Identity check: swapping helmets, reopening or an invalid part drops the pending close
        // silently.
        if (!p.isAlive() || p.getItemBySlot(EquipmentSlot.HEAD) != helmet
                || SuitParts.maskOpen(p) || !SuitModels.validRigPart(helmet, 0)) {
            CLOSING.remove(p); return;
        }
        PowerInstance inst = SuitModels.powerForPart(p, 0);
        AbilityInstance<?> mask = inst == null ? null : AbilityLookup.get(inst, "mask");
        // Without a mask ability the entry stays and is retried next tick.
        if (mask == null) return;
        int timer = mask.getAnimationTimerValue();
        if (SuitModels.mark5(helmet)) {
            // Mark V: closing cue first, then a short tightening cue.
            if (!c.landed && timer <= 10) { c.landed = true; play(p, "exosuit_helmet_close"); }
            if (!c.tightened && timer <= 5) { c.tightened = true; play(p, "exosuit_helmet_open"); }
            // Entry is removed only when the timer hits 0, after both cues have had their chance.
            if (timer == 0) CLOSING.remove(p);
            return;
        }
        // Other models: a single closing cue once the animation has finished.
        if (timer != 0) return;
        CLOSING.remove(p);
        play(p, "exosuit_helmet_close");
    }

    private static void play(ServerPlayer p, String name) {
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier
                .fromNamespaceAndPath("fenvilia", name));
        // Null player source makes the sound audible to this player as well as others nearby.
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), sound, p.getSoundSource(), 1f, 1f);
    }

    private SuitMaskSounds() {
    }
}
