/*
 * Implements a configurable marksmanship ability whose per-tick behaviour is picked by a mode
 * string that the constructor checks. Progress mode turns stored progression into skill points on
 * the server. Ricochet mode does nothing per tick and is detected through the static ricochet
 * method. Intercept mode aims and fires the held gun, bow or crossbow at an incoming projectile,
 * then bumps a shot counter attachment. Shot_visual mode watches that counter on the client and
 * replays sibling particle abilities when it changes. Per-instance cooldowns and last-seen
 * counters live in weak maps, which are cleared when the ability is disabled or ends.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.Human;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.PowerRules;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.PrecisionShots;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ParticleAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class PrecisionAbility extends Ability {
    /**
     * Mode is required. Weapon defaults to gun and prefix to the marksmanship namespace. Range
     * must lie between 1 and 64 blocks (default 10) and stamina between 0 and 10000 (default 5).
     * Out-of-range numbers fail decoding before the constructor runs, while unknown mode or weapon
     * strings are rejected by the constructor.
     */
    public static final MapCodec<PrecisionAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("mode").forGetter(ability -> ability.mode),
            Codec.STRING.optionalFieldOf("weapon", "gun").forGetter(ability -> ability.weapon),
            Codec.STRING.optionalFieldOf("prefix", "fenvilia:marksmanship/")
                    .forGetter(ability -> ability.prefix),
            Codec.doubleRange(1, 64).optionalFieldOf("range", 10D).forGetter(ability -> ability.range),
            Codec.intRange(0, 10_000).optionalFieldOf("stamina", 5).forGetter(ability -> ability.stamina),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, PrecisionAbility::new));

    private final String mode;
    private final String weapon;
    private final String prefix;
    private final double range;
    private final int stamina;
    /**
     * Game time before which intercept may not fire again for an instance. A missing entry reads
     * as zero, so the first shot is never delayed.
     */
    private final Map<AbilityInstance<?>, Long> nextShot = new WeakHashMap<>();
    /**
     * Last shot_sequence value seen per instance on the client, kept so a change between ticks can
     * be detected.
     */
    private final Map<AbilityInstance<?>, Integer> shotSequences = new WeakHashMap<>();

    public PrecisionAbility(String mode, String weapon, String prefix, double range, int stamina,
            AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> usages) {
        super(properties, stateManager, usages);
        // Rejects any other strings, so exactly one of the tick branches, which compare against
        // these literals, applies.
        if (!Set.of("progress", "ricochet", "intercept", "shot_visual").contains(mode)
                || !Set.of("gun", "bow").contains(weapon))
            throw new IllegalArgumentException("Unknown precision mode or weapon");
        this.mode = mode;
        this.weapon = weapon;
        this.prefix = prefix;
        this.range = range;
        this.stamina = stamina;
    }

    /**
     * True when the entity has any enabled precision instance configured with the ricochet mode,
     * whatever its weapon or prefix.
     */
    public static boolean ricochet(LivingEntity entity) {
        return AbilityLookup.enabledInstances(entity, FenviliaAbilities.PRECISION.get()).stream()
                .anyMatch(instance -> instance.getAbility().mode.equals("ricochet"));
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.PRECISION.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Disabling drops the cooldown and the remembered counter, so re-enabling starts with no
        // pending delay and no particle replay for a stale counter.
        if (!enabled) {
            nextShot.remove(instance);
            shotSequences.remove(instance);
            return true;
        }
        // Client only. The first tick after enabling just records the counter. Particles fire only
        // when a later tick sees a different value: 4 then 5 emits one burst, and a jump from 5 to
        // 7 between ticks also emits only one.
        if (mode.equals("shot_visual")) {
            if (entity.level().isClientSide()) {
                int sequence = PlayerAttachments.get(entity, prefix + "shot_sequence");
                Integer previous = shotSequences.put(instance, sequence);
                if (previous != null && previous != sequence) {
                    // Ticks the power's casing_1 and smoke_1 abilities directly as enabled,
                    // skipping either one if it is absent or not a particle ability.
                    for (String id : List.of("casing_1", "smoke_1")) {
                        AbilityInstance<?> ability = instance.getPowerInstance().getAbilities().get(id);
                        if (ability != null && ability.getAbility() instanceof ParticleAbility)
                            ability.getAbility().tick(entity, ability, true);
                    }
                }
            }
            return true;
        }
        // Everything below changes attachments or fires shots, so it runs only on the server.
        if (!(entity.level() instanceof ServerLevel level))
            return true;
        // Each full block of the required rate becomes one skill point, capped at 400, and the
        // remainder is kept. With 10 points, progression 250 and a rate of 100, the gain is 2,
        // leaving 12 points and progression 50. The divisor is floored at 1 so that a zero rate
        // never divides by zero.
        if (mode.equals("progress")) {
            int skillPoints = PlayerAttachments.get(entity, prefix + "skillpoints");
            int progression = PlayerAttachments.get(entity, prefix + "progression");
            int required = level.getGameRules().get(PowerRules.SKILLPOINT_RATE.get());
            // At the cap, leftover progression is cleared so it cannot pile up.
            if (skillPoints >= 400) {
                if (progression != 0)
                    PlayerAttachments.set(entity, prefix + "progression", 0);
                return true;
            }
            int gain = Math.min(400 - skillPoints, progression / Math.max(1, required));
            if (gain > 0) {
                PlayerAttachments.set(entity, prefix + "skillpoints", skillPoints + gain);
                PlayerAttachments.set(entity, prefix + "progression", progression - gain * required);
            }
            return true;
        }
        // Only players and mobs intercept. humanShooter marks the shooters that fire through the
        // human gun path.
        Player shooter = entity instanceof Player player ? player : null;
        Human humanShooter = entity instanceof Human human ? human : null;
        boolean mobShooter = entity instanceof Mob;
        if (!mode.equals("intercept") || (shooter == null && !mobShooter))
            return true;
        // Waits out the cooldown, and a player whose stamina is negative cannot fire.
        if (level.getGameTime() < nextShot.getOrDefault(instance, 0L)
                || shooter != null && PlayerAttachments.<Integer>get(entity, "fenvilia:stamina") < 0)
            return true;
        ItemStack stack = entity.getMainHandItem();
        RegistryEntries.Weapon weaponEntry = WeaponService.weapon(stack).orElse(null);
        // A bow counts as ready only while drawn to full power. A crossbow counts when it is
        // already charged, or, for a mob, once its draw has lasted the charge duration.
        boolean bowReady = stack.getItem() instanceof BowItem && entity.isUsingItem()
                && BowItem.getPowerForTime(entity.getTicksUsingItem()) >= 1F;
        boolean crossbowReady = stack.getItem() instanceof CrossbowItem
                && (CrossbowItem.isCharged(stack) || mobShooter && entity.isUsingItem()
                        && entity.getTicksUsingItem() >= net.minecraft.world.item.CrossbowItem.getChargeDuration(stack, entity));
        // Gun mode needs a registered weapon, a player or human shooter, and active aiming.
        // Shooters that are not humans also need a loaded round and no pending bolt action.
        if (weapon.equals("gun") && (weaponEntry == null || shooter == null && humanShooter == null
                || !WeaponService.isAiming(entity) || humanShooter == null
                        && (WeaponService.magazine(stack).rounds() <= 0 || WeaponService.magazine(stack).needsBolt())))
            return true;
        if (!weapon.equals("gun") && !bowReady && !crossbowReady)
            return true;
        // Bow velocity is three times the arrow power attribute and bow gravity is fixed at 0.05,
        // while guns take both values from their registry entry. Both feed the lead calculation
        // below.
        double velocity = weapon.equals("gun") ? weaponEntry.velocity()
                : 3 * entity.getAttributeValue(WeaponComponents.ARROW_POWER);
        double gravity = weapon.equals("gun") ? weaponEntry.gravity() : 0.05;
        // Candidates are living projectiles not owned by the shooter and lying within a true
        // sphere of the given range. They are sorted so the nearest is engaged first.
        List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class,
                entity.getBoundingBox().inflate(range),
                projectile -> projectile.isAlive() && projectile.getOwner() != entity
                        && projectile.distanceToSqr(entity) <= range * range);
        projectiles.sort(Comparator.comparingDouble(projectile -> projectile.distanceToSqr(entity)));
        for (Projectile target : projectiles) {
            Vec3 toShooter = entity.getEyePosition().subtract(target.position());
            Vec3 motion = target.getDeltaMovement();
            // Skips projectiles that are nearly stationary or moving away from the shooter's eyes.
            if (motion.lengthSqr() < 1.0e-4 || motion.dot(toShooter) <= 0)
                continue;
            // ticks is the time of closest approach along the current velocity, clamped to 0 to
            // 20. The projectile is engaged only if it would pass within 3 blocks of the shooter's
            // centre. For example, a projectile 8 blocks away moving 2 blocks per tick straight at
            // the eyes gives 16/4 = 4 ticks, and its predicted position is at the eyes.
            double ticks = Math.clamp(toShooter.dot(motion) / motion.lengthSqr(), 0, 20);
            if (target.position().add(motion.scale(ticks)).distanceToSqr(entity.getBoundingBox().getCenter()) > 9)
                continue;
            // Flight time is distance divided by shot velocity, capped at 20 ticks, with velocity
            // floored at 0.1. The aim point is the target advanced by that time and raised by half
            // of gravity times flight squared to offset drop. At 6 blocks with bow velocity 3 and
            // gravity 0.05, flight is 2 ticks and the aim is lifted 0.1.
            double flight = Math.min(20, toShooter.length() / Math.max(.1, velocity));
            Vec3 lead = target.position().add(motion.scale(flight))
                    .add(0, gravity * flight * flight * .5, 0);
            // Any block collider between the eyes and the aim point rejects this target, and the
            // loop tries the next one.
            BlockHitResult blocked = level.clip(new ClipContext(entity.getEyePosition(), lead,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (blocked.getType() != HitResult.Type.MISS)
                continue;
            Vec3 aim = lead.subtract(entity.getEyePosition()).normalize();
            if (weapon.equals("gun")) {
                // A failed shot moves on to the next candidate without starting the cooldown.
                boolean shot = humanShooter != null ? WeaponService.shootHuman(humanShooter, aim, target)
                        : WeaponService.shoot(shooter, instance, aim, target);
                if (!shot) continue;
                if (shooter != null)
                    level.playSound(null, shooter.blockPosition(),
                            BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(weaponEntry.sound())),
                            SoundSource.PLAYERS, 1, 1);
                // Increments the counter under the fixed marksmanship key, which is the value
                // shot_visual compares between ticks.
                PlayerAttachments.set(entity, "fenvilia:marksmanship/shot_sequence",
                        (Integer) PlayerAttachments.get(entity, "fenvilia:marksmanship/shot_sequence") + 1);
            } else {
                if (mobShooter) {
                    // The single-element array lets the callback report whether the arrow spawned,
                    // since a lambda cannot assign a local variable.
                    boolean[] shot = {false};
                    PrecisionShots.emit(entity, aim, target, false,
                            () -> shot[0] = WeaponService.shootMobArrow(entity, aim));
                    if (!shot[0])
                        continue;
                    // After a successful mob shot, the draw is ended and a crossbow's loaded
                    // projectiles are cleared, so it must recharge.
                    entity.stopUsingItem();
                    if (crossbowReady)
                        stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
                } else
                    PrecisionShots.emit(entity, aim, target, false, () -> {
                        if (bowReady)
                            entity.releaseUsingItem();
                        else
                            stack.getItem().use(level, shooter, InteractionHand.MAIN_HAND);
                    });
            }
            if (shooter != null)
                StaminaAccounting.spend(entity, stamina);
            // A mob's cooldown is its draw time in ticks, floored at 5, so 1.0 gives 20 and 0.1
            // gives 5. Players wait 2 ticks. A gun's own cooldown replaces either value.
            int interval = mobShooter
                    ? Math.max(5, (int) Math.ceil(20 * entity.getAttributeValue(WeaponComponents.DRAW_TIME)))
                    : 2;
            nextShot.put(instance, level.getGameTime() + (weaponEntry == null ? interval : weaponEntry.cooldown()));
            // At most one projectile is engaged per tick.
            return true;
        }
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Clears the per-instance state when the ability ends, as the disabled branch of tick
        // does.
        nextShot.remove(instance);
        shotSequences.remove(instance);
    }

    /**
     * Exposes the codec and documents each setting.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<PrecisionAbility> {
        @Override
        public MapCodec<PrecisionAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, PrecisionAbility> builder,
                HolderLookup.Provider registries) {
            builder.add("mode", SettingType.simple("String"),
                    "Selects the operation or effect mode.");
            builder.addOptional("weapon", SettingType.simple("String"), "Weapon category affected by precision.");
            builder.addOptional("prefix", SettingType.simple("String"),
                    "Data attachment prefix for the precision configuration.");
            builder.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            builder.addOptional("stamina", SettingType.simple("Integer"), "Stamina charged for this operation.");
            builder.setDescription(
                    "Reusable precision modes: progress converts prefix progression using skillpoint_rate up to 400; ricochet enables four physical gun bounces; intercept fires a loaded native gun or charged bow/crossbow at an approaching projectile. shot_visual watches prefix shot_sequence on the client and emits the owning power's native casing_1 and smoke_1 particle abilities. weapon, prefix, range and stamina are configurable. Ammo, bolt state and native hit events remain intact.");
        }
    }
}
