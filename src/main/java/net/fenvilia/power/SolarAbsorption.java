/*
 * Keeps solar energy state as integer attachments under one prefix: meter, max, progression, mode
 * and flare fields. Update charges the meter in open daytime sky at a rate set by altitude, drains
 * it in darkness and while solar mode is on, heals the user, and drives the flare countdown that
 * damages nearby entities. The two command entry points switch solar mode and start a flare. Both
 * are gated by an unlocked ability and the absence of the genetic destabilizer effect.
 */
package net.fenvilia.power;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.logic.condition.DayCondition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

public final class SolarAbsorption {
    public static final String POWER = "fenvilia:special_power/solar_absorption";
    public static final String PREFIX = "fenvilia:solar_absorption/";

    private SolarAbsorption() {
    }

    /**
     * The stored attachment must hold an Integer, or the cast fails.
     */
    public static int value(LivingEntity user, String key) {
        return (Integer) PlayerAttachments.get(user, PREFIX + key);
    }

    public static void set(LivingEntity user, String key, int value) {
        // Writes only when the value actually changes, so repeated per-tick sets of the same
        // number do nothing.
        if (value(user, key) != value) PlayerAttachments.set(user, PREFIX + key, value);
    }

    /**
     * Requires the solar absorption power instance, the named ability unlocked, and no
     * destabilizer effect.
     */
    private static boolean usable(LivingEntity user, String skill) {
        PowerInstance p = PowerUtil.getPowerHandler(user).getPowerInstance(Identifier.parse(POWER));
        return p != null && p.getAbilities().get(skill).isUnlocked() && !user.hasEffect(SerumEffects.GENETIC_DESTABILIZER);
    }

    private static void sound(LivingEntity user, String name, float pitch) {
        if (user.level() instanceof ServerLevel level)
            level.playSound(null, user.blockPosition(), BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:" + name)), SoundSource.PLAYERS, 1.0F, pitch);
    }

    public static int mode(ServerPlayer user, boolean on) {
        // Turning solar mode on needs a positive meter. Turning it off only needs the ability.
        if (!usable(user, "solar_mode_dummy") || on && value(user, "meter") <= 0) return 0;
        // The sound plays only on a real change. A repeated request still returns 1.
        if (value(user, "solar_mode") != (on ? 1 : 0)) {
            set(user, "solar_mode", on ? 1 : 0);
            sound(user, on ? "energy_charge_start" : "flame_start", on ? 1.0F : 0.1F);
        }
        return 1;
    }

    public static int flare(ServerPlayer user) {
        // Refused while a flare is already running.
        if (!usable(user, "solar_flare_dummy") || value(user, "solar_flare") == 1) return 0;
        if (value(user, "meter") < 20000 || (Integer) PlayerAttachments.get(user, "fenvilia:stamina") < 0) {
            user.sendOverlayMessage(Component.literal("Solar Flare requires 20,000 solar energy and nonnegative stamina."));
            return 0;
        }
        // The meter is snapshotted into flare_energy so the later blast can use the larger of this
        // value and the current meter.
        StaminaAccounting.spend(user, 200);
        set(user, "flare_energy", value(user, "meter"));
        set(user, "flare_ticks", 0);
        set(user, "solar_flare", 1);
        sound(user, "energy_charge_start", 0.1F);
        return 1;
    }

    /**
     * Rules out the Nether and End, then needs Palladium's day condition and open sky at the
     * user's block position.
     */
    public static boolean sunlight(LivingEntity user) {
        return !user.level().dimension().equals(Level.NETHER) && !user.level().dimension().equals(Level.END) &&
                DayCondition.INSTANCE.test(DataContext.forEntity(user)) && user.level().canSeeSky(user.blockPosition());
    }

    public static void update(LivingEntity user) {
        update(user, false);
    }

    /**
     * With passiveOnly, or under the destabilizer, solar mode and flare are forced off. In passive
     * mode the meter still charges and drains, but progression is not awarded.
     */
    public static void update(LivingEntity user, boolean passiveOnly) {
        if (!(user.level() instanceof ServerLevel level)) return;
        boolean disabled = user.hasEffect(SerumEffects.GENETIC_DESTABILIZER), sun = user.hasEffect(SerumEffects.SUN);
        if (disabled || passiveOnly) {
            set(user, "solar_mode", 0);
            set(user, "solar_flare", 0);
        }
        // The stored maximum is clamped to 10000..100000. For example, a stored 5000 is treated as
        // 10000.
        int meter = value(user, "meter"), maximum = Math.clamp(value(user, "max"), 10000, 100000);
        boolean light = sunlight(user);
        double y = user.getY();
        // Higher altitude charges faster
        int gain = y >= 1000 ? 200 : y >= 500 ? 100 : y >= 200 ? 70 : y >= 100 ? 20 : 10;
        int progress = y >= 1000 ? 20 : y >= 500 ? 10 : y >= 200 ? 8 : y >= 100 ? 6 : 4;
        // Every 80 ticks, sunlight below the cap charges the meter. Darkness drains 25 even under
        // the destabilizer. Sunlight with a full meter changes nothing.
        if (user.tickCount % 80 == 0) {
            if (!disabled && light && meter < maximum) {
                meter = Math.min(maximum, meter + gain);
                if (!passiveOnly) set(user, "progression", value(user, "progression") + progress);
            } else if (!light) meter = Math.max(0, meter - 25);
        }
        // The SUN effect adds 100 energy every 20 ticks, on top of sunlight charging.
        if (!disabled && sun && user.tickCount % 20 == 0) {
            meter = Math.min(maximum, meter + 100);
            if (!passiveOnly) set(user, "progression", value(user, "progression") + 10);
        }
        // Healing interval in ticks, shorter at altitude. For example, at y 1000 the user heals
        // every 20 ticks and below y 100 every 400.
        int recovery = y >= 1000 ? 20 : y >= 500 ? 100 : y >= 200 ? 180 : y >= 100 ? 300 : 400;
        // The SUN effect heals every 10 ticks. Sunlight healing only applies while solar mode is
        // off.
        if (!disabled && (sun && user.tickCount % 10 == 0 || light && value(user, "solar_mode") == 0 && user.tickCount % recovery == 0))
            user.heal(1.0F);
        // Solar mode costs 500 energy every 50 ticks, floored at zero.
        if (value(user, "solar_mode") == 1 && user.tickCount % 50 == 0) meter = Math.max(0, meter - 500);
        set(user, "meter", Math.clamp(meter, 0, maximum));
        // An empty meter switches solar mode off automatically and plays a cue.
        if (meter == 0 && value(user, "solar_mode") == 1) {
            set(user, "solar_mode", 0);
            sound(user, "energy_charge_start", 0.8F);
        }
        if (value(user, "solar_flare") == 1) {
            // Flare timeline: a sound at tick 50, the blast at tick 55 and the end at tick 60.
            int ticks = value(user, "flare_ticks") + 1;
            set(user, "flare_ticks", ticks);
            if (ticks == 50) sound(user, "supernova", 1.0F);
            if (ticks == 55) {
                // For example, 65000 energy deals 100 damage within 40 blocks, while 30000 deals
                // 25 within 35 blocks. The blast then empties the meter.
                int energy = Math.max(value(user, "flare_energy"), value(user, "meter"));
                float damage = energy >= 80000 ? 150 : energy >= 60000 ? 100 : energy >= 40000 ? 50 : 25;
                double radius = energy >= 60000 ? 40 : 35;
                // The inflated box is narrowed to a true sphere of the radius. The user, dead
                // entities and armor stands are excluded.
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(radius),
                        e -> e != user && e.isAlive() && !(e instanceof ArmorStand) && e.distanceToSqr(user) <= radius * radius))
                    target.hurtServer(level, new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:solar"))), user), damage);
                set(user, "meter", 0);
            }
            // Clears the flare flag, so a new flare can be started.
            if (ticks >= 60) set(user, "solar_flare", 0);
        }
    }

    /**
     * Runs only on the server. It resets mode, flare and flare ticks but keeps the meter and
     * progression.
     */
    public static void stop(LivingEntity user) {
        if (!user.level().isClientSide()) {
            set(user, "solar_mode", 0);
            set(user, "solar_flare", 0);
            set(user, "flare_ticks", 0);
        }
    }

    /**
     * Registers /solarAbsorption with solarMode on, solarMode off and solarFlare subcommands. Each
     * returns the 0 or 1 result of mode or flare.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((final RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("solarAbsorption")
                .then(Commands.literal("solarMode")
                        .then(Commands.literal("on").executes(c -> mode(c.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("off").executes(c -> mode(c.getSource().getPlayerOrException(), false))))
                .then(Commands.literal("solarFlare").executes(c -> flare(c.getSource().getPlayerOrException())))));
    }
}
