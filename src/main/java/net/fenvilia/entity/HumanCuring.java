/*
 * Turns an ordinary zombie that is fed a golden apple while weakened into a human after a random
 * delay. register() adds the attachment type to the mod bus and installs two game-bus listeners.
 * The interact listener starts a cure by storing a tick countdown in the attachment. The tick
 * listener counts it down on the server and converts the zombie when it runs out. Having the
 * attachment at all marks a zombie as mid-cure, and because the countdown is serialized under
 * "remaining" it survives saving and reloading.
 */
package net.fenvilia.entity;

import com.mojang.serialization.Codec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

final class HumanCuring {
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * The default of 0 is never read here, because every getData call comes after a hasData check
     * that is only true once setData has run.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> REMAINING =
            TYPES.register("human/cure_ticks", () -> AttachmentType.builder(() -> 0).serialize(
                    Codec.INT.fieldOf("remaining")).build());

    static void register(IEventBus bus) {
        TYPES.register(bus);
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            Entity entity = event.getTarget();
            // The exact ZOMBIE type check leaves out other zombie-like entity types. A zombie that
            // already carries the attachment passes even without Weakness, so clicking a curing
            // zombie again is still cancelled below, but nothing else happens.
            if (entity.getType() != EntityType.ZOMBIE || !(entity instanceof LivingEntity living)
                    || !event.getItemStack().is(Items.GOLDEN_APPLE)
                    || !living.hasEffect(MobEffects.WEAKNESS) && !living.hasData(REMAINING)) {
                return;
            }
            // Cancels on both client and server so that both sides report the click as handled and
            // no further interaction handling runs for it.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The client stops here after cancelling, and only the server changes state. A zombie
            // that is already curing also stops here, so its timer is not reset and a second apple
            // is not consumed.
            if (!(entity.level() instanceof ServerLevel level) || living.hasData(REMAINING)) {
                return;
            }
            // nextInt(2_401) yields 0 to 2400, so the cure takes 3600 to 6000 ticks, which is 3 to
            // 5 minutes at 20 ticks per second.
            int ticks = 3_600 + entity.getRandom().nextInt(2_401);
            living.setData(REMAINING, ticks);
            if (living instanceof Zombie zombie) {
                // Marks the zombie persistent so it cannot despawn before the countdown finishes.
                zombie.setPersistenceRequired();
            }
            living.removeEffect(MobEffects.WEAKNESS);
            // Strength is given for exactly the cure duration, so it wears off around the moment
            // of conversion.
            living.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks));
            event.getItemStack().consume(1, event.getEntity());
            level.playSound(null, entity.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CURE,
                    SoundSource.NEUTRAL, 1, 1);
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            // Only living, attachment-bearing plain zombies on the server count down.
            if (event.getEntity().getType() != EntityType.ZOMBIE
                    || !(event.getEntity() instanceof Zombie zombie)
                    || !(zombie.level() instanceof ServerLevel level)
                    || !zombie.hasData(REMAINING) || !zombie.isAlive()) {
                return;
            }
            // A stored value of 1 gives 0 and converts on this tick, so a stored 3600 converts on
            // the 3600th tick. At zero the value is not written back, so if the zombie is still
            // around next tick, the attempt repeats.
            int remaining = zombie.getData(REMAINING) - 1;
            if (remaining > 0) {
                zombie.setData(REMAINING, remaining);
                return;
            }
            zombie.convertTo(FenviliaEntities.HUMAN.get(), ConversionParams.single(zombie, true, false),
                    human -> {
                        // Forces the new human to be an adult aged 18 and persistent before the
                        // conversion sound plays.
                        human.setBaby(false);
                        human.setAgeYears(18);
                        human.setPersistenceRequired();
                        level.playSound(null, human.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CONVERTED,
                                SoundSource.NEUTRAL, 1, 1);
                    });
        });
    }
}
