/*
 * Keeps a living entity locked as the caster's aim target and turns the caster toward it each
 * tick. The server reads the selected targeting mode and keeps the stored target while it stays
 * eligible. When it stops being eligible, the server rescans for the candidate nearest the
 * crosshair inside the acquire angle. The chosen entity id lives in the instance's LOCKED_TARGET
 * component, with -1 for none, and the server and the caster's own client read it to rotate the
 * caster toward the target's hitbox center. Disabling the ability, or not aiming when
 * require_aiming is set, clears the lock through lastTick.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class TargetLockAbility extends Ability {

    /**
     * Decoding bounds range to 0.1–256 blocks, acquire_angle to 1–180 degrees and turn_degrees to
     * 0.1–180. Absent fields fall back to 70 blocks, 30 degrees, 180 degrees and no aiming
     * requirement, and the three Optional fields stay empty.
     */
    public static final MapCodec<TargetLockAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(0.1, 256D).optionalFieldOf("range", 70D).forGetter(ability -> ability.range),
            Codec.doubleRange(1D, 180D).optionalFieldOf("acquire_angle", 30D).forGetter(ability -> ability.angle),
            Codec.floatRange(0.1F, 180F).optionalFieldOf("turn_degrees", 180F).forGetter(ability -> ability.turn),
            Codec.BOOL.optionalFieldOf("require_aiming", false).forGetter(ability -> ability.requireAiming),
            Identifier.CODEC.optionalFieldOf("mode_attachment").forGetter(ability -> ability.mode),
            Identifier.CODEC.optionalFieldOf("custom_entity_attachment").forGetter(ability -> ability.custom),
            Condition.CODEC.optionalFieldOf("target_condition").forGetter(ability -> ability.condition),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, TargetLockAbility::new));
    /**
     * range is both the search box half-size and the straight-line distance limit; angle is the
     * half-angle of the acquisition cone around the look direction.
     */
    private final double range, angle;
    /**
     * Per-tick cap on yaw and pitch change in degrees; at 180 it never limits, since wrapped yaw
     * and pitch differences never exceed 180, so the caster snaps onto the target.
     */
    private final float turn;
    private final boolean requireAiming;
    /**
     * Attachment ids read from the caster: mode holds the integer targeting mode, custom holds an
     * entity type id string compared against candidates in mode 4.
     */
    private final Optional<Identifier> mode, custom;
    private final Optional<Condition> condition;

    public TargetLockAbility(double range, double angle, float turn, boolean requireAiming,
                             Optional<Identifier> mode, Optional<Identifier> custom,
                             Optional<Condition> condition,
                             AbilityProperties properties, AbilityStateManager stateManager,
                             List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.range = range;
        this.angle = angle;
        this.turn = turn;
        this.requireAiming = requireAiming;
        this.mode = mode;
        this.custom = custom;
        this.condition = condition;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.TARGET_LOCK.get();
    }

    @Override
    public void registerDataComponents(DataComponentMap.Builder builder) {
        super.registerDataComponents(builder);
        // Seeds the lock with -1, the value every method here treats as no target.
        builder.set(FenviliaAbilities.LOCKED_TARGET.get(), -1);
    }

    /**
     * Shared by cone scoring and rotation, so the caster aims at the middle of the box rather than
     * the feet or eyes.
     */
    public static Vec3 hitboxPoint(LivingEntity target) {
        return target.getBoundingBox().getCenter();
    }

    // Mode values: 0 off, 1 players only, 2 non-players only, 3 all, 4 the entity type stored in the custom attachment.
    private boolean eligible(LivingEntity caster, LivingEntity target, int selected) {
        // Cheap entity checks run first, then the squared-distance test (no square root), and the
        // line-of-sight ray last.
        if (target == caster || !target.isAlive() || target.isSpectator() || target instanceof ArmorStand || caster.isAlliedTo(target)
                || caster.distanceToSqr(target) > range * range || !caster.hasLineOfSight(target)) return false;
        // Any mode value other than 0 to 4 passes these checks the same as 3.
        if (selected == 0 || selected == 1 && !(target instanceof Player) || selected == 2 && target instanceof Player) return false;
        // Mode 4 rejects every target when no custom attachment is configured; otherwise the
        // target type's registry key string must equal the stored attachment value exactly.
        if (selected == 4 && (custom.isEmpty() || !BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString()
                .equals(PlayerAttachments.get(caster, custom.get().toString())))) return false;
        // An absent condition admits the target; a present one is tested in a context built from
        // the target, not the caster.
        return condition.map(condition -> condition.test(DataContext.forEntity(target))).orElse(true);
    }

    @Override
    public boolean tick(LivingEntity caster, AbilityInstance<?> instance, boolean enabled) {
        // The lock is cleared on the server while disabled or not aiming, so a fresh target is
        // chosen when the ability resumes.
        if (!enabled || requireAiming && !WeaponService.isAiming(caster)) {lastTick(caster, instance); return true;}
        // An id with no entity in the level, including -1, yields null here, which forces a rescan
        // on the server.
        Entity currentEntity = caster.level().getEntity(instance.getOrDefault(FenviliaAbilities.LOCKED_TARGET.get(), -1));
        LivingEntity target = currentEntity instanceof LivingEntity living ? living : null;
        if (!caster.level().isClientSide()) {
            // Without a mode attachment the mode defaults to 3, all targets.
            int selected = mode.map(id -> (Integer) PlayerAttachments.get(caster, id.toString())).orElse(3);
            // A still-eligible lock is kept even if another entity sits nearer the crosshair; only
            // a failing lock triggers a rescan.
            if (target == null || !eligible(caster, target, selected)) {
                target = null;
                // Starting best at cos(angle) admits only candidates strictly inside the cone, and
                // a higher dot product means a smaller angle to the crosshair. With angle 30, best
                // starts near 0.866: a candidate 20 degrees off (about 0.940) is taken, then one
                // 10 degrees off (about 0.985) replaces it.
                double best = Math.cos(Math.toRadians(angle));
                // The box is inflated by range on every axis; eligible then trims it to the true
                // spherical range.
                for (LivingEntity candidate : caster.level().getEntitiesOfClass(LivingEntity.class,
                        caster.getBoundingBox().inflate(range))) {
                    if (!eligible(caster, candidate, selected)) continue;
                    Vec3 direction = hitboxPoint(candidate).subtract(caster.getEyePosition()).normalize();
                    double alignment = direction.dot(caster.getLookAngle());
                    if (alignment > best) {best = alignment; target = candidate;}
                }
            }
            // The component is written only when the id changes, so a steady lock causes no write
            // each tick.
            int id = target == null ? -1 : target.getId();
            if (instance.getOrDefault(FenviliaAbilities.LOCKED_TARGET.get(), -1) != id)
                instance.set(FenviliaAbilities.LOCKED_TARGET.get(), id);
        }
        // Rotation is applied only on the server and on the caster's own client; other clients
        // stop here.
        if (target == null || caster.level().isClientSide() && !(caster instanceof Player player && player.isLocalPlayer())) return true;
        Vec3 delta = hitboxPoint(target).subtract(caster.getEyePosition());
        // Yaw follows the game's convention, where +z is 0 degrees and +x is -90 degrees; pitch is
        // negative when the target is above the eyes.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance()));
        // Wrapping the yaw difference to -180..180 makes the turn take the short way. From yaw 170
        // to a target at -170, the raw -340 wraps to 20, and with turn 10 the new yaw is 180.
        caster.setYRot(caster.getYRot() + Math.clamp(Mth.wrapDegrees(yaw - caster.getYRot()), -turn, turn));
        caster.setXRot(caster.getXRot() + Math.clamp(pitch - caster.getXRot(), -turn, turn));
        caster.setYHeadRot(caster.getYRot());
        return true;
    }

    /**
     * Resets the lock to -1 on the server only, skipping the write when it is already clear.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (!entity.level().isClientSide() && instance.getOrDefault(FenviliaAbilities.LOCKED_TARGET.get(), -1) != -1)
            instance.set(FenviliaAbilities.LOCKED_TARGET.get(), -1);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<TargetLockAbility> {
        public MapCodec<TargetLockAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, TargetLockAbility> builder, HolderLookup.Provider registries) {
            builder.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            builder.addOptional("acquire_angle", SettingType.simple("Number"), "Maximum angle for acquiring a target, in degrees.");
            builder.addOptional("turn_degrees", SettingType.simple("Number"), "Maximum aim rotation applied per update, in degrees.");
            builder.addOptional("require_aiming", SettingType.simple("Boolean"), "Require aiming before acquiring a target.");
            builder.addOptional("mode_attachment", SettingType.simple("String"), "Data attachment storing the selected targeting mode.");
            builder.addOptional("custom_entity_attachment", SettingType.simple("String"), "Data attachment storing the selected entity identifier.");
            builder.addOptional("target_condition", SettingType.simple("Condition"), "Condition a target must satisfy.");
            builder.setDescription("Acquire a visible living hitbox near the crosshair and retain it until invalid, occluded or out of range. Server-selected target is synced to the local client; no teleport commands. range, acquire_angle and turn_degrees tune acquisition and tracking. require_aiming uses registry-based gun aiming or a drawn bow. Optional target_condition filters targets; mode_attachment values 0/off, 1/players, 2/mobs, 3/all, 4/custom use custom_entity_attachment.");
        }
    }
}
