/*
 * Each server tick while enabled, deals damage equal to the user's attack damage attribute times a
 * multiplier. Targets are picked in one of four ways, checked in order: the target of a referenced
 * hold ability, every entity within a radius of the user (optionally along the path moved since
 * the last tick), every entity around a raycast hit point, or the single raycast hit. Every route
 * goes through hit, which applies the damage and then runs actions, optional block destruction and
 * commands at the target. Swept positions and per-target cooldowns are kept per instance in weak
 * maps and cleared on disable and in lastTick.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.ParsedCommands;

/**
 * One ability object serves every instance that uses it, so per-user state is keyed by instance
 * rather than held in plain fields.
 */
public final class StrengthDamageAbility extends Ability {
    /**
     * Field order must match the sixteen-argument constructor. range and radius are capped at 128
     * blocks, target_radius at 32, damage_multiplier at 100 and hit_interval at 1200 ticks.
     */
    public static final MapCodec<StrengthDamageAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0, 128).optionalFieldOf("range", 3.0).forGetter(a -> a.range),
            Codec.doubleRange(0, 128).optionalFieldOf("radius", 0.0).forGetter(a -> a.radius),
            Codec.doubleRange(0, 32).optionalFieldOf("target_radius", 0.0).forGetter(a -> a.targetRadius),
            Codec.doubleRange(0, 100).optionalFieldOf("damage_multiplier", 1.0).forGetter(a -> a.multiplier),
            FloatValueHolder.codec(Codec.floatRange(0, 100)).optionalFieldOf("block_damage_multiplier", FloatValueHolder.ONE).forGetter(a -> a.blockMultiplier),
            ParsedCommands.CODEC.optionalFieldOf("hit_commands", ParsedCommands.EMPTY).forGetter(a -> a.commands),
            Action.LIST_CODEC.optionalFieldOf("hit_actions", List.of()).forGetter(a -> a.actions),
            Codec.BOOL.optionalFieldOf("destroy_target_block", false).forGetter(a -> a.destroyTargetBlock),
            Codec.BOOL.optionalFieldOf("swept", false).forGetter(a -> a.swept),
            Codec.intRange(0, 1200).optionalFieldOf("hit_interval", 0).forGetter(a -> a.hitInterval),
            AbilityReference.CODEC.optionalFieldOf("hold_ability").forGetter(a -> a.hold),
            Codec.BOOL.optionalFieldOf("release_hold", false).forGetter(a -> a.releaseHold),
            Codec.BOOL.optionalFieldOf("bypass_hurt_cooldown", false).forGetter(a -> a.bypassHurtCooldown),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, StrengthDamageAbility::new));
    private final double range;
    private final double radius, targetRadius;
    /**
     * When present, the hold path replaces all the targeting below.
     */
    private final Optional<AbilityReference> hold;
    private final boolean releaseHold, bypassHurtCooldown;
    private final double multiplier; private final boolean destroyTargetBlock, swept; private final ParsedCommands commands; private final List<Action> actions; private final int hitInterval; private final FloatValueHolder blockMultiplier;
    /**
     * Center of the user's box on the previous tick, used only when swept. Weak keys let an entry
     * go once its instance is no longer referenced elsewhere.
     */
    private final Map<AbilityInstance<?>, Vec3> previousPositions = new WeakHashMap<>();
    /**
     * Per instance, maps a target UUID to the game time at which that target may be hit again.
     * Filled only in the radius path, and only when hitInterval is above zero.
     */
    private final Map<AbilityInstance<?>, Map<UUID, Long>> hits = new WeakHashMap<>();

    /**
     * Thirteen-argument form: no hold ability, no release, and the normal hurt cooldown.
     */
    public StrengthDamageAbility(double range, double radius, double targetRadius, double multiplier, FloatValueHolder blockMultiplier, ParsedCommands commands, List<Action> actions, boolean destroyTargetBlock, boolean swept, int hitInterval, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(range, radius, targetRadius, multiplier, blockMultiplier, commands, actions, destroyTargetBlock, swept, hitInterval, Optional.empty(), false, false, p, s, e);
    }
    public StrengthDamageAbility(double range, double radius, double targetRadius, double multiplier, FloatValueHolder blockMultiplier, ParsedCommands commands, List<Action> actions, boolean destroyTargetBlock, boolean swept, int hitInterval, Optional<AbilityReference> hold, boolean releaseHold, boolean bypassHurtCooldown, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) { super(p, s, e); this.hold = hold; this.releaseHold = releaseHold; this.bypassHurtCooldown = bypassHurtCooldown; this.range = range; this.radius = radius; this.targetRadius = targetRadius; this.multiplier = multiplier; this.blockMultiplier = blockMultiplier; this.commands = commands; this.actions = actions; this.destroyTargetBlock = destroyTargetBlock; this.swept = swept; this.hitInterval = hitInterval; }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.STRENGTH_DAMAGE.get(); }

    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Dropping state on disable keeps a swept path from spanning the gap and restarts all
        // cooldowns.
        if (!enabled) { previousPositions.remove(instance); hits.remove(instance); return true; }
        if (!(entity.level() instanceof ServerLevel level)) return true;
        // Example: attack damage 7 with damage_multiplier 1.5 gives 10.5 per hit.
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);
        // The value holder is evaluated only when blocks can be destroyed. Otherwise 1 is passed
        // along and goes unused.
        float blockStrength = destroyTargetBlock
                ? blockMultiplier.get(DataContext.forAbility(entity, instance))
                : 1f;
        // A configured hold turns off every other mode, even when the hold has no target. The held
        // target is hit on every tick, with no hit_interval cooldown.
        if (hold.isPresent()) {
            AbilityInstance<?> holdInstance = hold.get().getInstance(entity, instance.getPowerInstance());
            if (holdInstance != null && holdInstance.getAbility() instanceof TargetHoldAbility holder) {
                LivingEntity target = holder.target(entity, holdInstance);
                if (target != null) {
                    hit(entity, target, level, damage, blockStrength);
                    // Release happens only after a target was actually hit.
                    if (releaseHold) holder.release(holdInstance);
                }
            }
            return true;
        }
        if (radius > 0) {
            // Swept mode tests the path since the previous tick; jumps over 32 blocks are treated as teleports.
            Vec3 current = entity.getBoundingBox().getCenter(); Vec3 previous = swept ? previousPositions.put(instance, current) : current;
            // Example: a 40-block move gives a squared distance of 1600, above 1024, so the path
            // collapses to the current point.
            if (previous == null || previous.distanceToSqr(current) > 32.0 * 32.0) previous = current;
            final Vec3 start = previous; Map<UUID, Long> cooldown = hits.computeIfAbsent(instance, ignored -> new HashMap<>());
            // Expired cooldowns are purged first. A target hit at tick 100 with hit_interval 10
            // stores 110 and can be hit again on tick 110, since 110 <= 110.
            cooldown.entrySet().removeIf(c -> c.getValue() <= level.getGameTime());
            // The box is only a broad query; the predicate below does the exact test.
            AABB area = swept ? new AABB(start, current).inflate(radius) : entity.getBoundingBox().inflate(radius);
            // Swept: a target counts if its box, grown by radius, contains the start point or is
            // crossed by the segment from start to current. Otherwise the user's and target's
            // positions must be within radius of each other. getEntities leaves out the user, and
            // targets need not be living.
            for (Entity other : level.getEntities(entity, area, e -> e.isAlive() && (swept ? e.getBoundingBox().inflate(radius).contains(start) || e.getBoundingBox().inflate(radius).clip(start, current).isPresent() : e.distanceToSqr(entity) <= radius * radius))) {
                if (cooldown.containsKey(other.getUUID())) continue;
                // The cooldown is recorded whether or not the damage landed. With hit_interval 0,
                // a target can be hit every tick.
                hit(entity, other, level, damage, blockStrength); if (hitInterval > 0) cooldown.put(other.getUUID(), level.getGameTime() + hitInterval);
            }
        } else {
            // Raycast targeting, used only when radius is zero.
            HitResult result = Targeting.hit(entity, range);
            // Around the hit point, every entity whose position lies within target_radius of it is
            // hit, and then the hit block may be destroyed. Block-only hit_actions are not run in
            // this branch.
            if (targetRadius > 0 && result.getType() != HitResult.Type.MISS) {
                Vec3 center = result.getLocation();
                for (Entity other : level.getEntities(entity, new AABB(center, center).inflate(targetRadius), e -> e.isAlive() && e.position().distanceToSqr(center) <= targetRadius * targetRadius))
                    hit(entity, other, level, damage, blockStrength);
                if (destroyTargetBlock && result instanceof BlockHitResult blockResult)
                    ClawDestructionAbility.destroy(level, blockResult.getBlockPos(), entity, blockStrength);
                return true;
            }
            // An entity hit goes through hit. A block hit matters only when destroy_target_block
            // is set, and then actions run with the user, not a target, as context. A miss does
            // nothing.
            if (result instanceof EntityHitResult hit) hit(entity, hit.getEntity(), level, damage, blockStrength);
            else if (destroyTargetBlock && result instanceof BlockHitResult blockResult && blockResult.getType() == HitResult.Type.BLOCK) {
                ClawDestructionAbility.destroy(level, blockResult.getBlockPos(), entity, blockStrength);
                Action.runList(actions, DataContext.forEntity(entity));
            }
        }
        return true;
    }

    /**
     * Uses a player attack source for players and a mob attack source otherwise, applies the
     * damage, then runs the follow-ups at the target.
     */
    private void hit(LivingEntity user, Entity target, ServerLevel level, float damage, float blockStrength) {
        DamageSource source = user instanceof Player player ? user.damageSources().playerAttack(player) : user.damageSources().mobAttack(user);
        // Opt-in: bypass only vanilla recent-hit immunity, using a fresh source instead of altering the shared one.
        if (bypassHurtCooldown) {
            // The replacement source names the user as its entity and reports the cooldown-bypass
            // tag on top of every tag its damage type already has.
            source = new DamageSource(source.typeHolder(), user) {
                @Override public boolean is(TagKey<DamageType> tag) {
                    return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
                }
            };
        }
        boolean hurt = target.hurtServer(level, source, damage);
        // In swept mode, follow-ups are skipped when hurtServer reports no damage; the other modes
        // run them anyway.
        if (swept && !hurt) return;
        Action.runList(actions, DataContext.forEntity(target));
        // Destroys the block directly above the one the target occupies.
        if (destroyTargetBlock) ClawDestructionAbility.destroy(level, target.blockPosition().above(), user, blockStrength);
        // Commands run as the target, with output suppressed and full permissions, so @s refers to
        // the target.
        level.getServer().getFunctions().execute(commands.getCommandFunction(level.getServer()), target.createCommandSourceStackForNameResolution(level).withSuppressedOutput().withMaximumPermission(PermissionSet.ALL_PERMISSIONS));
    }

    /**
     * Clears the same per-instance state as the disabled branch of tick.
     */
    @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) { previousPositions.remove(instance); hits.remove(instance); }

    /**
     * Used only for documentation output; decoding itself relies on CODEC.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<StrengthDamageAbility> {
        @Override public MapCodec<StrengthDamageAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, StrengthDamageAbility> builder, HolderLookup.Provider provider) {
            builder.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            builder.addOptional("radius", SettingType.simple("Number"), "Effect radius in blocks.");
            builder.addOptional("damage_multiplier", SettingType.simple("Number"), "Multiplier applied to the damage calculation.");
            builder.addOptional("hit_commands", SettingType.simple("List"), "Commands executed after a successful hit.");
            builder.addOptional("hit_actions", SettingType.simple("List"), "Actions executed after a successful hit.");
            builder.addOptional("destroy_target_block", SettingType.simple("Boolean"), "Allow destruction of the targeted block.");
            builder.addOptional("swept", SettingType.simple("Boolean"), "Include movement between consecutive positions in the hit volume.");
            builder.addOptional("hit_interval", SettingType.simple("Integer"), "Ticks between consecutive hits.");
            builder.addOptional("hold_ability", SettingType.simple("AbilityReference"), "Use the existing target of this hold instead of performing another raycast.");
            builder.addOptional("release_hold", TYPE_BOOLEAN, "Release the grip after a held-target finisher.", false);
            builder.addOptional("bypass_hurt_cooldown", TYPE_BOOLEAN, "Ignore only the recent-hit immunity timer for a dedicated finisher.", false);
            builder.setDescription("Active-only targeted or radial damage based on actual attack damage. Runs optional commands at each hit target.");
            builder.add("block_damage_multiplier", TYPE_FLOAT_VALUE, "Multiplier for block hardness strength only; accepts a constant or dynamic Palladium value. Defaults to 1; does not change entity damage.");
            builder.addOptional("target_radius", SettingType.doubleRange(0, 32), "Radial damage around the raycast hit instead of around the caster. Zero keeps the original single-target behavior.", 0);
        }
    }
}
