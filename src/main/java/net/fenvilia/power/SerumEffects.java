/*
 * Registers the mod's serum and status mob effects and keeps a per-entity power flag in step with
 * each effect's lifetime. Effects with hooks set their flag through GeneticPowers when they start
 * on the server. Listeners for the Added, Remove and Expired events then queue a server task that
 * clears the flag once the effect is really gone. Temporalis grants powers, and when it ends
 * without a cure it queues finishTemporalis, which strips them and applies an escalating
 * Temporalis sickness. cureTemporalis removes both effects, and the shared CURING set and
 * CURE_VERSION counter stop any such finish from running.
 */
package net.fenvilia.power;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.regeneration.RegenerationBodyAbility;

public final class SerumEffects {
    /**
     * All effects below are registered under the fenvilia namespace, and the holders resolve only
     * after register has attached this register to the mod bus.
     */
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "fenvilia");

    /**
     * Every start hook checks isClientSide, so GeneticPowers and attachments are changed only on
     * the server; Titan additionally applies only to players.
     */
    public static final DeferredHolder<MobEffect, MobEffect> TITAN = EFFECTS.register("titan", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x3498DB) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) { if (!entity.level().isClientSide() && entity instanceof Player) { GeneticPowers.giveBase(entity); GeneticPowers.setPower(entity, "fenvilia:effect/generic/titan", true); } }
    });

    public static final DeferredHolder<MobEffect, MobEffect> TEMPORALIS = EFFECTS.register("temporalis", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x3498DB) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) {
            // Entities tagged fenvilia.superhuman are not given powers, but the tag is checked
            // only here, so finishTemporalis still runs for them when the effect ends.
            if (!entity.level().isClientSide() && !entity.entityTags().contains("fenvilia.superhuman")) GeneticPowers.give(entity);
        }
    });

    /**
     * These plain effects carry only a category and colour; Temporalis sickness is applied by
     * finishTemporalis.
     */
    public static final DeferredHolder<MobEffect, MobEffect> TEMPORALIS_SICKNESS = effect("temporalis_sickness", MobEffectCategory.HARMFUL, 0xFF0000);
    public static final DeferredHolder<MobEffect, MobEffect> CELLULAR_STRESS = effect("cellular_stress", MobEffectCategory.HARMFUL, 0xFF0000);
    public static final DeferredHolder<MobEffect, MobEffect> GENETIC_DESTABILIZER = effect("genetic_destabilizer", MobEffectCategory.HARMFUL, 0xFF0000);
    public static final DeferredHolder<MobEffect, MobEffect> RADIATION = effect("radiation", MobEffectCategory.HARMFUL, 0xFF0000);

    public static final DeferredHolder<MobEffect, MobEffect> RECUPERATIO = EFFECTS.register("recuperatio", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDBEDE) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) {
            if (!entity.level().isClientSide()) {
                // Stage and total are reset on every start, so a reapplied Recuperatio restarts
                // its progress from zero against its new length.
                PlayerAttachments.set(entity, "fenvilia:serum/recuperatio_stage", 0);
                MobEffectInstance effect = entity.getEffect(RECUPERATIO);
                // If no instance is found, 1200 ticks (one minute) is assumed; max(1, ...) keeps
                // the later division from dividing by zero.
                PlayerAttachments.set(entity, "fenvilia:serum/recuperatio_duration", effect == null ? 20 * 60 : Math.max(1, effect.getDuration()));
                GeneticPowers.setPower(entity, "fenvilia:effect/generic/recuperatio", true);
            }
        }
        // Returning true runs applyEffectTick on every tick, so the stage follows the countdown
        // exactly and the duration-1 tick is never skipped.
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            return true;
        }
        @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            MobEffectInstance effect = entity.getEffect(RECUPERATIO);
            if (effect == null) return true;
            int duration = effect.getDuration();
            int total = Math.max(1, (int) PlayerAttachments.get(entity, "fenvilia:serum/recuperatio_duration"));
            // progress stage 0..99 over the recorded total duration
            int stage = Math.clamp(((long) total - duration + 1) * 99 / total, 0, 99);
            // Written only when the stage changes rather than on every tick.
            if ((int) PlayerAttachments.get(entity, "fenvilia:serum/recuperatio_stage") != stage) PlayerAttachments.set(entity, "fenvilia:serum/recuperatio_stage", stage);
            // Duration 1 is the last tick before expiry, so limbs are restored once as the effect
            // runs out; an effect removed early or of infinite duration never reaches it.
            if (duration == 1) RegenerationBodyAbility.restoreMissingNaturalLimbs(entity);
            return true;
        }
    });

    public static final DeferredHolder<MobEffect, MobEffect> BLINDED = EFFECTS.register("blinded", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xFFFFFF) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) { if (!entity.level().isClientSide()) { GeneticPowers.giveBase(entity); GeneticPowers.setPower(entity, "fenvilia:effect/generic/blinded", true); } }
    });
    public static final DeferredHolder<MobEffect, MobEffect> FROZEN = EFFECTS.register("frozen", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x9DD7FD) {
        // Armour stands are skipped here and are also refused Frozen outright by the Applicable
        // listener in register.
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) { if (!entity.level().isClientSide() && !(entity instanceof ArmorStand)) { GeneticPowers.giveBase(entity); GeneticPowers.setPower(entity, "fenvilia:effect/generic/frozen", true); } }
    });
    public static final DeferredHolder<MobEffect, MobEffect> SLIPPERY = EFFECTS.register("slippery", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x86B95F) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) { if (!entity.level().isClientSide() && !(entity instanceof ArmorStand)) { GeneticPowers.giveBase(entity); GeneticPowers.setPower(entity, "fenvilia:effect/generic/slippery", true); } }
    });
    public static final DeferredHolder<MobEffect, MobEffect> STASIS = EFFECTS.register("stasis", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xFFFF00) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) { if (!entity.level().isClientSide()) { GeneticPowers.giveBase(entity); GeneticPowers.setPower(entity, "fenvilia:effect/generic/stasis", true); } }
    });
    public static final DeferredHolder<MobEffect, MobEffect> SUN = effect("sun", MobEffectCategory.HARMFUL, 0xF0CF17);
    public static final DeferredHolder<MobEffect, MobEffect> ELECTROMAGNETIC_PULSE = effect("electromagnetic_pulse", MobEffectCategory.HARMFUL, 0x0000FF);
    public static final DeferredHolder<MobEffect, MobEffect> VIBRATION = EFFECTS.register("vibration", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0xAAAAAA) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) { if (!entity.level().isClientSide()) { GeneticPowers.giveBase(entity); GeneticPowers.setPower(entity, "fenvilia:effect/generic/vibration", true); } }
    });

    private SerumEffects() {}

    /**
     * The anonymous subclass adds no behaviour and exists only to construct the MobEffect, whose
     * constructor is protected.
     */
    private static DeferredHolder<MobEffect, MobEffect> effect(String name, MobEffectCategory category, int color) {
        return EFFECTS.register(name, () -> new MobEffect(category, color) {});
    }

    /**
     * Call once with the mod event bus; the listeners themselves go on the game bus.
     */
    public static void register(IEventBus bus) {
        EFFECTS.register(bus);
        // Frozen is refused on armour stands before it applies, so no flag or removal task is ever
        // produced for them.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Applicable event) -> {
            if (event.getEffectInstance().is(FROZEN) && event.getEntity() instanceof ArmorStand) event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        });
        // On Added, the queued check normally finds the effect present and does nothing; it clears
        // the flag only if the effect is gone again by the time the task runs.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Added event) -> {
            if (!event.isCanceled() && event.getEffectInstance() != null && event.getEffectInstance().is(RECUPERATIO)) scheduleRecuperatioRemoval(event.getEntity());
            if (!event.isCanceled() && event.getEffectInstance() != null && event.getEffectInstance().is(FROZEN)) scheduleFrozenRemoval(event.getEntity());
            if (!event.isCanceled() && event.getEffectInstance() != null && event.getEffectInstance().is(SLIPPERY)) scheduleSlipperyRemoval(event.getEntity());
            if (!event.isCanceled() && event.getEffectInstance() != null && event.getEffectInstance().is(VIBRATION)) scheduleVibrationRemoval(event.getEntity());
            if (!event.isCanceled() && event.getEffectInstance() != null && event.getEffectInstance().is(TEMPORALIS)) scheduleFinish(event.getEntity());
            if (!event.isCanceled() && event.getEffectInstance() != null && event.getEffectInstance().is(TITAN)) scheduleTitanRemoval(event.getEntity());
        });
        // The check is queued rather than done here, so it sees the entity's effects after this
        // removal completes; a cancelled removal queues nothing.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Remove event) -> {
            if (!event.isCanceled() && event.getEffect().is(RECUPERATIO.getKey())) scheduleRecuperatioRemoval(event.getEntity());
            if (!event.isCanceled() && event.getEffect().is(FROZEN.getKey())) scheduleFrozenRemoval(event.getEntity());
            if (!event.isCanceled() && event.getEffect().is(SLIPPERY.getKey())) scheduleSlipperyRemoval(event.getEntity());
            if (!event.isCanceled() && event.getEffect().is(VIBRATION.getKey())) scheduleVibrationRemoval(event.getEntity());
            // Temporalis and Titan react only when the event carries an instance.
            if (!event.isCanceled() && event.getEffectInstance() != null && event.getEffect().is(TEMPORALIS.getKey())) scheduleFinish(event.getEntity());
            if (!event.isCanceled() && event.getEffectInstance() != null && event.getEffect().is(TITAN.getKey())) scheduleTitanRemoval(event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener(SerumEffects::expired);
    }
    /** An effect that runs out ends as a removed one does: the game posts Expired, not Remove, for it. */
    private static void expired(MobEffectEvent.Expired event) {
        if (event.isCanceled() || event.getEffectInstance() == null) return;
        MobEffectInstance effect = event.getEffectInstance();
        if (effect.is(RECUPERATIO)) scheduleRecuperatioRemoval(event.getEntity());
        if (effect.is(FROZEN)) scheduleFrozenRemoval(event.getEntity());
        if (effect.is(SLIPPERY)) scheduleSlipperyRemoval(event.getEntity());
        if (effect.is(VIBRATION)) scheduleVibrationRemoval(event.getEntity());
        if (effect.is(TEMPORALIS)) scheduleFinish(event.getEntity());
        if (effect.is(TITAN)) scheduleTitanRemoval(event.getEntity());
    }

    /**
     * The task is queued at the current server tick count and re-checks hasEffect, so a re-added
     * Recuperatio keeps its flag; the next four helpers follow the same pattern for their own
     * effect.
     */
    private static void scheduleRecuperatioRemoval(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () ->{
                if (!entity.hasEffect(RECUPERATIO)) {
                    GeneticPowers.setPower(entity, "fenvilia:effect/generic/recuperatio", false);
                }
            }));}
    private static void scheduleVibrationRemoval(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () ->{
                if (!entity.hasEffect(VIBRATION)) {
                    GeneticPowers.setPower(entity, "fenvilia:effect/generic/vibration", false);
                }
            }));}
    private static void scheduleSlipperyRemoval(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () ->{
                if (!entity.hasEffect(SLIPPERY)) {
                    GeneticPowers.setPower(entity, "fenvilia:effect/generic/slippery", false);
                }
            }));}
    private static void scheduleFrozenRemoval(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () ->{
                if (!entity.hasEffect(FROZEN)) {
                    GeneticPowers.setPower(entity, "fenvilia:effect/generic/frozen", false);
                }
            }));}
    private static void scheduleTitanRemoval(LivingEntity entity) {
        // Non-players never receive the Titan flag from its start hook, so nothing is queued for
        // them.
        if (entity.level() instanceof ServerLevel level && entity instanceof Player) level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () ->{
                if (!entity.hasEffect(TITAN)) {
                    GeneticPowers.setPower(entity, "fenvilia:effect/generic/titan", false);
                }
            }));}

    /**
     * Entities currently inside cureTemporalis, for which scheduleFinish and finishTemporalis both
     * do nothing; weak keys let entities no longer referenced elsewhere be collected.
     */
    private static final Set<LivingEntity> CURING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Counts cures per entity; a queued finish captures the count and is dropped if a cure
     * happened in between.
     */
    private static final Map<LivingEntity, Integer> CURE_VERSION = new WeakHashMap<>();

    /**
     * Removes Temporalis and its sickness without running finishTemporalis, so neither power
     * removal nor new sickness follows from this path, and the next finish starts the sickness
     * again at level 0.
     */
    public static void cureTemporalis(LivingEntity entity) {
        CURING.add(entity);
        // Bumped before the removals, so finish tasks queued earlier, for example by an Expired
        // event in the same tick, see a new version and skip.
        CURE_VERSION.merge(entity, 1, Integer::sum);
        try {
            entity.removeEffect(TEMPORALIS);
            entity.removeEffect(TEMPORALIS_SICKNESS);
        } finally {
            CURING.remove(entity);
        }
    }

    private static void scheduleFinish(LivingEntity entity) {
        // Skipped while curing, so the Remove events raised by cureTemporalis queue nothing.
        if (entity.level() instanceof ServerLevel level && !CURING.contains(entity)) {
            int version = CURE_VERSION.getOrDefault(entity, 0);
            level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () -> {
                // The finish runs only if the entity is still alive, Temporalis has not been
                // reapplied, and no cure has happened since the task was queued.
                if (entity.isAlive() && !entity.hasEffect(TEMPORALIS) && CURE_VERSION.getOrDefault(entity, 0) == version) finishTemporalis(entity);
            }));
        }
    }

    private static void finishTemporalis(LivingEntity entity) {
        if (entity.level().isClientSide() || CURING.contains(entity)) return;
        MobEffectInstance old = entity.getEffect(TEMPORALIS_SICKNESS);
        // Each finish raises the sickness one level above the current amplifier, capped at 5: none
        // gives 0, amplifier 0 gives 1, and amplifier 4 or 5 gives 5.
        int level = old == null ? 0 : Math.min(5, old.getAmplifier() + 1);
        // Duration in ticks doubles per level: level 0 is 5000*20 = 100000, level 1 is 200000 and
        // level 2 is 400000, while level 3 and above use -1, an infinite effect.
        int duration = level >= 3 ? -1 : (5000 << level) * 20;
        // Both trailing flags are false, so the sickness is not ambient and shows no particles.
        entity.addEffect(new MobEffectInstance(TEMPORALIS_SICKNESS, duration, level, false, false));
        GeneticPowers.remove(entity);
    }
}
