/*
 * Gives a living entity a server-side reflective sphere that each tick either stores incoming
 * projectiles in a counter or sends them back. The codec builds the ability from flat settings,
 * with the nested Billing record supplying owner attribution and stamina costs. In tick, the gates
 * run first: the ability must be enabled, the holder alive and on a server level, and stamina
 * upkeep paid. Each qualifying projectile then goes through filters on owner, distance, damage
 * type, heading and condition. It is then captured, or redirected with its speed kept, re-owned,
 * billed and handed to the reflection actions. lastTick ends the stamina sustain that tick
 * started.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.entity.CustomProjectile;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Server-side projectile reflection area. */
public final class ProjectileReflectionAbility extends Ability {
    /** Optional owner attribution and stamina costs for reflection. */
    public record Billing(boolean preserveOwner, int hitCost, int upkeep, String progression) {
        /**
         * Used by the shorter constructors: original ownership is replaced, both costs are zero
         * and the progression attachment name is empty.
         */
        static final Billing DEFAULT = new Billing(false, 0, 0, "");
        /**
         * A MapCodec with no field name of its own, so its four keys sit beside radius and the
         * other top-level keys. Every key is optional, and both costs are limited to 0 through
         * 10000.
         */
        static final MapCodec<Billing> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("preserve_owner", false).forGetter(Billing::preserveOwner),
                Codec.intRange(0, 10_000).optionalFieldOf("stamina_per_projectile", 0).forGetter(Billing::hitCost),
                Codec.intRange(0, 10_000).optionalFieldOf("stamina_per_second", 0).forGetter(Billing::upkeep),
                Codec.STRING.optionalFieldOf("progression_attachment", "").forGetter(Billing::progression)
        ).apply(i, Billing::new));
    }
    /**
     * Radius is limited to 0.1 through 64 blocks and defaults to 3; capture_max is limited to 1
     * through 10000 and defaults to 10.
     */
    public static final MapCodec<ProjectileReflectionAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0.1D, 64.0D).optionalFieldOf("radius", 3.0D).forGetter(a -> a.radius),
            Codec.BOOL.optionalFieldOf("return_to_sender", true).forGetter(a -> a.returnToSender),
            Condition.CODEC.optionalFieldOf("projectile_condition").forGetter(a -> a.condition),
            Identifier.CODEC.optionalFieldOf("projectile_damage_type").forGetter(a -> a.projectileDamageType),
            Identifier.CODEC.optionalFieldOf("capture_attachment").forGetter(a -> a.capture),
            Codec.intRange(1, 10_000).optionalFieldOf("capture_max", 10).forGetter(a -> a.captureMax),
            Action.LIST_CODEC.optionalFieldOf("reflection_actions", List.of()).forGetter(a -> a.reflectionActions),
            Billing.CODEC.forGetter(a -> a.billing),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ProjectileReflectionAbility::new));

    private final double radius;
    private final boolean returnToSender;
    private final Optional<Condition> condition;
    private final Optional<Identifier> projectileDamageType;
    private final Optional<Identifier> capture;
    private final int captureMax;
    private final List<Action> reflectionActions;
    private final Billing billing;

    public ProjectileReflectionAbility(double radius, boolean returnToSender, Optional<Condition> condition,
            Optional<Identifier> capture, int captureMax, List<Action> actions, AbilityProperties p,
            AbilityStateManager s, List<EnergyBarUsage> u) {
        // Older signature: no damage-type filter and default billing.
        this(radius, returnToSender, condition, Optional.empty(), capture, captureMax, actions, p, s, u);
    }

    public ProjectileReflectionAbility(double radius, boolean returnToSender, Optional<Condition> condition,
            Optional<Identifier> projectileDamageType, Optional<Identifier> capture, int captureMax,
            List<Action> actions, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> u) {
        this(radius, returnToSender, condition, projectileDamageType, capture, captureMax, actions, Billing.DEFAULT, p, s, u);
    }

    public ProjectileReflectionAbility(double radius, boolean returnToSender, Optional<Condition> condition,
            Optional<Identifier> projectileDamageType, Optional<Identifier> capture, int captureMax,
            List<Action> actions, Billing billing, AbilityProperties p, AbilityStateManager s,
            List<EnergyBarUsage> u) {
        super(p, s, u);
        this.radius = radius; this.returnToSender = returnToSender; this.condition = condition; this.capture = capture;
        this.captureMax = captureMax; this.projectileDamageType = projectileDamageType;
        // The action list is copied into an immutable list, so later changes to the caller's list
        // do not reach the ability.
        this.reflectionActions = List.copyOf(actions); this.billing = billing;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.PROJECTILE_REFLECTION.get(); }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Every path returns true; disabled, dead or client-side ticks do nothing at all.
        if (!enabled || !entity.isAlive() || !(entity.level() instanceof ServerLevel level)) return true;
        // The enabling handler is re-checked only when some stamina cost is configured, so free
        // reflection skips this check.
        if ((billing.upkeep > 0 || billing.hitCost > 0)
                && !getStateManager().getEnablingHandler().check(entity, instance, DataContext.forAbility(entity, instance))) return true;
        // The upkeep is the per-second cost, passed together with a span of 20; if sustain reports
        // failure, nothing is reflected or captured this tick.
        if (!StaminaAccounting.sustain(entity, instance, billing.upkeep, 20, billing.progression)) return true;
        // The box query is narrowed to a true sphere by the squared-distance test; with radius 3,
        // a projectile 2.9 blocks away passes (8.41 ≤ 9), while one in a box corner at 3.5 is
        // dropped. Projectiles owned by the holder are never touched.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, entity.getBoundingBox().inflate(radius),
                p -> p.getOwner() != entity && p.distanceToSqr(entity) <= radius * radius)) {
            // With a damage-type filter set, only CustomProjectile instances whose damage type
            // matches the identifier qualify; other projectiles and those without a damage type
            // are skipped.
            if (projectileDamageType.isPresent() && (!(projectile instanceof CustomProjectile custom)
                    || custom.damageType == null || !custom.damageType.identifier().equals(projectileDamageType.get()))) continue;
            Vec3 velocity = projectile.getDeltaMovement();
            // Skips near-still projectiles (speed under 0.01) and ones not approaching the eye.
            // Example: eye-relative position (2,0,0) with velocity (-1,0,0) gives dot -2, so it
            // reflects. Once reversed, its dot turns positive, so it is not bounced back again on
            // later ticks.
            if (velocity.lengthSqr() < 1.0E-4D
                    || velocity.dot(projectile.position().subtract(entity.getEyePosition())) >= 0.0D) continue;
            if (condition.isPresent() && !condition.get().test(DataContext.forEntity(projectile))) continue;
            // Capture counts per holder under the identifier's string form. When the count reaches
            // captureMax, the projectile is left alone; otherwise the count rises by one and the
            // projectile is removed. Capture never spends stamina or runs actions.
            if (capture.isPresent()) {
                String key = capture.get().toString(); int count = PlayerAttachments.get(entity, key);
                if (count >= captureMax) continue;
                PlayerAttachments.set(entity, key, count + 1); projectile.discard(); continue;
            }
            // Read before setOwner below, so aiming uses the shooter rather than the holder.
            Entity original = projectile.getOwner();
            // A player whose stamina attachment is negative does not reflect.
            if (entity instanceof Player && (int) PlayerAttachments.get(entity, "fenvilia:stamina") < 0) continue;
            // Aims at the shooter's eye only when returnToSender is on and the shooter is still
            // alive; otherwise the projectile simply reverses.
            Vec3 direction = returnToSender && original != null && original.isAlive()
                    ? original.getEyePosition().subtract(projectile.position()) : velocity.scale(-1.0D);
            // A zero-length aim, as when the projectile sits at the shooter's eye, cannot be
            // normalized, so plain reversal is used instead.
            if (direction.lengthSqr() < 1.0E-4D) direction = velocity.scale(-1.0D);
            if (!billing.preserveOwner) projectile.setOwner(entity);
            // Speed is kept: with velocity (0,0,-2) and the shooter 6 blocks in +z, the direction
            // normalizes to (0,0,1) and scales to (0,0,2).
            DirectedMotionAbility.motion(projectile, returnToSender
                    ? direction.normalize().scale(velocity.length()) : velocity.scale(-1.0D));
            // The per-projectile cost is charged only to players and only after an actual
            // redirect.
            if (billing.hitCost > 0 && entity instanceof Player)
                StaminaAccounting.spend(entity, billing.hitCost, billing.progression);
            // Actions run with the projectile as context, after its new motion and owner are set.
            Action.runList(reflectionActions, DataContext.forEntity(projectile));
        }
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Server-only, matching tick, which only reaches the sustain call on a ServerLevel.
        if (!entity.level().isClientSide()) StaminaAccounting.endSustain(instance);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ProjectileReflectionAbility> {
        @Override public MapCodec<ProjectileReflectionAbility> codec() { return ProjectileReflectionAbility.CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, ProjectileReflectionAbility> b, HolderLookup.Provider r) {
            b.addOptional("radius", SettingType.simple("Number"), "Effect radius in blocks.");
            b.addOptional("return_to_sender", SettingType.simple("Boolean"), "Aim the reflected projectile toward its source instead of reversing its direction.");
            b.addOptional("projectile_condition", SettingType.simple("Condition"), "Condition a projectile must satisfy to be reflected.");
            b.addOptional("capture_attachment", SettingType.simple("String"), "Data attachment storing the captured projectile count.");
            b.addOptional("capture_max", SettingType.simple("Integer"), "Maximum number of captured projectiles.");
            b.addOptional("reflection_actions", SettingType.simple("List"), "Actions executed when a projectile is reflected.");
            b.setDescription("Reflect incoming projectiles within radius toward their original shooter, retaining speed and assigning the defender as owner. Optional projectile_condition filters eligible types; capture_attachment/capture_max store and remove projectiles instead. reflection_actions run at the actual projectile only after reflection. Does not repeatedly reverse outgoing projectiles.");
            b.add("projectile_damage_type", TYPE_STRING, "Optional native projectile damage-type ID, for example fenvilia:bullet. Other projectiles are ignored.");
            b.add("preserve_owner", TYPE_BOOLEAN, "Keep original attack attribution when true. Defaults to false; own projectiles remain excluded.");
            b.add("stamina_per_projectile", TYPE_INT, "Optional success-only player cost per reflected projectile, default zero.");
            b.add("stamina_per_second", TYPE_INT, "Optional prepaid active-second player cost, default zero.");
            b.add("progression_attachment", TYPE_STRING, "Optional shared stamina progression attachment.");
        }
    }
}
