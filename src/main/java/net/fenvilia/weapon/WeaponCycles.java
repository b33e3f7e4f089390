package net.fenvilia.weapon;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.power.hand.HandUseSystem;
import net.fenvilia.registry.RegistryEntries;

/** Server-side scheduler for weapon cycles (cycle sound and casing ejection after a shot). */
public final class WeaponCycles {
    /**
     * Keyed by ItemStack identity, since ItemStack does not override equals or hashCode, so a
     * copied stack never matches; weak keys let a discarded stack drop its entry without an
     * explicit remove.
     */
    private static final Map<ItemStack, Pending> ACTIVE = new WeakHashMap<>();

    private static final class Pending {
        /**
         * Weak so a scheduled cycle never keeps a removed entity alive; the tick listener purges
         * entries whose owner has been collected.
         */
        final WeakReference<LivingEntity> owner;
        final long stamp;
        boolean sound, shell;
        Pending(LivingEntity owner, long stamp) { this.owner = new WeakReference<>(owner); this.stamp = stamp; }
    }

    private WeaponCycles() {
    }

    /** Starts, or restarts, the clock for this exact stack. A still-pending cycle is advanced first. */
    public static void start(LivingEntity owner, ItemStack stack) {
        // Firing again before the cycle ends would lose the old sound and casing, so the old
        // schedule is played up to the current tick before it is replaced.
        Pending old = ACTIVE.get(stack);
        if (old != null) advance(owner, stack, old);
        ACTIVE.put(stack, new Pending(owner, owner.level().getGameTime()));
        // Muzzle smoke on every shot, using the vanilla `minecraft:smoke` particle.
        GunEffects.send(owner, GlockPose.is(stack) ? GlockPose.point(owner, new Vec3(0, 4.64, -9.22))
                : M26Pose.point(owner, new Vec3(0, 2.45, -14.8)), new Vec3(0, 0.01, 0), "minecraft:smoke", 3);
    }

    /** Drops any scheduled shell/sound for the gun in this shooter's main hand and clears its firing clock. */
    public static void cancel(LivingEntity owner) {
        ItemStack stack = owner.getMainHandItem();
        if (ACTIVE.remove(stack) != null) stack.remove(WeaponComponents.SHOT_CLOCK.get());
    }

    /** Slide travel (model units), eased with smoothstep over the cycle read from the held stack's firing clock. */
    public static float travel(LivingEntity owner, float partial) {
        RegistryEntries.Weapon w = WeaponService.weapon(owner.getMainHandItem()).orElse(null);
        Long stamp = owner.getMainHandItem().get(WeaponComponents.SHOT_CLOCK.get());
        if (w == null || w.cycle() == null || stamp == null) return 0F;
        RegistryEntries.WeaponCycle c = w.cycle();
        double age = owner.level().getGameTime() - stamp + partial;
        // Outside [startTick, endTick) the slide rests at zero, including before the first shot's
        // cycle begins.
        if (age < c.startTick() || age >= c.endTick()) return 0F;
        // Phase rises 0 to 1 up to ejectTick, holds at 1 through returnTick, then falls back to 0
        // at endTick; the divisions assume startTick < ejectTick and returnTick < endTick.
        double phase = age < c.ejectTick() ? (age - c.startTick()) / (double) (c.ejectTick() - c.startTick())
                : age <= c.returnTick() ? 1.0 : 1.0 - ((age - c.returnTick()) / (double) (c.endTick() - c.returnTick()));
        // Smoothstep 3p^2 - 2p^3, e.g. phase 0.5 gives 0.5 * travel and phase 0.25 gives 0.15625 *
        // travel.
        return (float) (c.travel() * phase * phase * (3 - 2 * phase));
    }

    /**
     * Each flag latches, so the sound and the casing fire at most once per Pending however often
     * this runs.
     */
    private static void advance(LivingEntity owner, ItemStack stack, Pending pending) {
        RegistryEntries.Weapon w = WeaponService.weapon(stack).orElse(null);
        if (w == null || w.cycle() == null) return;
        long age = owner.level().getGameTime() - pending.stamp;
        RegistryEntries.WeaponCycle c = w.cycle();
        if (age >= c.startTick() && !pending.sound) { pending.sound = true; WeaponService.playWeaponSound(owner, c.sound()); }
        if (age >= c.ejectTick() && !pending.shell) {
            pending.shell = true;
            // Ejection velocity in the shooter's local frame, turned into world space by the body yaw.
            double yaw = Mth.wrapDegrees(owner.getYHeadRot() - owner.yBodyRot);
            Vec3 ejection = MinigunPose.orient(new Vec3(-0.13, 0.09, 0.025), owner.getXRot(), yaw).multiply(1, 1, -1).yRot((float) -Math.toRadians(owner.yBodyRot));
            // Each gun has its own ejection port, offset by the slide travel.
            boolean pistol = GlockPose.is(stack);
            GunEffects.send(owner, pistol ? GlockPose.point(owner, new Vec3(-1.35, 5, 0.75 + c.travel()))
                    : M26Pose.point(owner, new Vec3(-1.29, 2.25, -3.75 + c.travel())), ejection,
                    pistol ? "fenvilia:bullet_casing" : "fenvilia:shotgun_shell", 1);
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            if (event.getLevel().isClientSide()) return;
            var iterator = ACTIVE.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                ItemStack stack = entry.getKey();
                Pending pending = entry.getValue();
                LivingEntity owner = pending.owner.get();
                if (owner == null) {
                    iterator.remove();
                    continue;
                }
                // Each level ticks separately; entries whose owner is in another level wait for
                // that level's tick.
                if (owner.level() != event.getLevel()) continue;
                // The weapon may be in the main hand or in any available extra-hand slot.
                RegistryEntries.Weapon w = WeaponService.weapon(stack).orElse(null);
                // Reference comparison: only the same stack instance counts as held, not an equal
                // copy.
                boolean held = owner.getMainHandItem() == stack;
                HandContext view = null;
                if (!held && owner instanceof Player p) {
                    // Four extra-hand slots are scanned; the first available slot holding this
                    // exact stack wins.
                    for (int i = 0; i < 4; i++) {
                        if (ExtraHands.available(p, i) && HandUseSystem.item(p, i) == stack) {
                            view = HandContext.weapon(p, i);
                            held = true;
                            break;
                        }
                    }
                }
                // The finally closes the hand context opened above on every path, including the
                // continue after discarding.
                try {
                    if (owner.isRemoved() || !owner.isAlive() || !held || w == null || w.cycle() == null) {
                        // No longer held or no cycle: discard the schedule and its clock.
                        stack.remove(WeaponComponents.SHOT_CLOCK.get());
                        iterator.remove();
                        continue;
                    }
                    advance(owner, stack, pending);
                    long age = owner.level().getGameTime() - pending.stamp;
                    RegistryEntries.WeaponCycle c = w.cycle();
                    // The entry is kept until endTick so the slide animation's clock stays set,
                    // then removed; the SHOT_CLOCK component itself stays on the stack here.
                    if (age >= c.endTick()) iterator.remove();
                } finally {
                    if (view != null) view.close();
                }
            }
        });
        // A player that logs out drops the scheduled clock for the gun it was holding.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> cancel(event.getEntity()));
        // Clears the static map so schedules from a stopped server never carry into the next one
        // in the same JVM.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ACTIVE.clear());
    }
}
