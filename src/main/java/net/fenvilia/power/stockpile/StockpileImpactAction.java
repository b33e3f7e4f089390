/*
 * Performs a Stockpile impact on the server: damage to the entity struck, spherical area damage
 * and knockback around the impact point, follow-up actions, and block destruction when a block was
 * hit rather than a living entity. Configuration comes from data through CODEC. fired or plateau
 * then makes a per-shot copy that writes the shooter's UUID into owner and sets strength. execute
 * resolves that UUID in the current level and attributes all harm to it as explosion damage.
 */
package net.fenvilia.power.stockpile;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Shooter-attributed impact: direct and area damage, knockback and block destruction. */
public final class StockpileImpactAction extends Action {
  /**
   * Every field is optional; an absent shape becomes a 3 by 3 by 3 sphere, and radius must lie
   * between 0 and 32.
   */
  public static final MapCodec<StockpileImpactAction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
      Codec.STRING.optionalFieldOf("owner", "").forGetter(a -> a.owner),
      Codec.FLOAT.optionalFieldOf("strength", 0f).forGetter(a -> a.strength),
      Codec.FLOAT.optionalFieldOf("damage", 0f).forGetter(a -> a.damage),
      Codec.FLOAT.optionalFieldOf("area_damage", 0f).forGetter(a -> a.areaDamage),
      Codec.doubleRange(0, 32).optionalFieldOf("radius", 0.0).forGetter(a -> a.radius),
      Codec.FLOAT.optionalFieldOf("knockback", 0f).forGetter(a -> a.knockback),
      Codec.FLOAT.optionalFieldOf("destruction_multiplier", 1f).forGetter(a -> a.multiplier),
      DestructionShape.CODEC.optionalFieldOf("shape", new DestructionShape("sphere", 3, 3, 3))
          .forGetter(a -> a.shape),
      DestructionPolicy.CODEC.optionalFieldOf("policy",
          new DestructionPolicy(false, false, 1024, 0.04f)).forGetter(a -> a.policy),
      Action.LIST_CODEC.optionalFieldOf("actions", List.of()).forGetter(a -> a.actions),
      Action.LIST_CODEC.optionalFieldOf("block_actions", List.of()).forGetter(a -> a.blockActions))
      .apply(i, StockpileImpactAction::new));
  /**
   * Holds the shooter's UUID as a string, which execute parses on every run.
   */
  final String owner;
  final float strength, damage, areaDamage, knockback, multiplier;
  final double radius;
  final DestructionShape shape;
  final DestructionPolicy policy;
  final List<Action> actions, blockActions;

  public StockpileImpactAction(String owner, float strength, float damage, float areaDamage,
      double radius, float knockback, float multiplier, DestructionShape shape,
      DestructionPolicy policy, List<Action> actions,
      List<Action> blockActions) {
    this.owner = owner; this.strength = strength; this.damage = damage; this.areaDamage = areaDamage; this.radius = radius;
    this.knockback = knockback; this.multiplier = multiplier; this.shape = shape;
    this.policy = policy;
    // The action lists are copied, so later changes to the caller's lists do not reach this
    // instance.
    this.actions = List.copyOf(actions); this.blockActions = List.copyOf(blockActions);
  }

  /**
   * Copies this configuration with the shooter and the raw charge filled in, so the charge becomes
   * the destruction strength unscaled.
   */
  public StockpileImpactAction fired(LivingEntity owner, float charge) {
    return new StockpileImpactAction(owner.getUUID().toString(), charge, damage, areaDamage,
        radius, knockback, multiplier, shape, policy, actions, blockActions);
  }

  /** Maps a charge of 5 to 52 onto a 0..1 fraction with a quadratic ease-out. */
  public static float plateau(float charge) {
    // A charge of 5 or less gives 0 and 52 or more gives 1; a charge of 28.5 gives t = 0.5 and a
    // result of 0.75, so most of the gain comes early.
    float t = Math.clamp((charge - 5f) / 47f, 0f, 1f);
    return 1f - (1f - t) * (1f - t);
  }

  /**
   * Scales a copy by plateau(charge): radius is maxRadius times that fraction and strength is 52
   * times it. With maxRadius 8 and a fraction of 0.75, the radius is 6, the edge 12, and a beam's
   * second dimension 4.2.
   */
  public StockpileImpactAction plateau(LivingEntity owner, float charge, double maxRadius, float maxDamage) {
    float p = plateau(charge);
    double radius = maxRadius * p;
    double edge = Math.max(1, Math.min(30, radius * 2));
    DestructionShape scaledShape = new DestructionShape(shape.type(), edge,
        shape.type().equals("beam") ? Math.max(1, edge * 0.35) : edge, edge);
    // When maxDamage is positive, direct damage is at least this action's damage capped at 10, and
    // area damage reaches 32. When maxDamage is zero, both are 0 and knockback ignores the
    // configured value.
    return new StockpileImpactAction(owner.getUUID().toString(), 52f * p,
        maxDamage > 0 ? Math.max(Math.min(damage, 10f), maxDamage * p) : 0f,
        maxDamage > 0 ? 32f * p : 0f, radius,
        maxDamage > 0 ? Math.max(Math.min(knockback, 1f), 20f * p) : 20f * p,
        multiplier, scaledShape, policy, actions, blockActions);
  }

  @Override public boolean execute(DataContext context) {
    // Needs a server level and an entity, and the owner must parse as a UUID and resolve to a
    // living entity in this level; otherwise nothing happens and the result is false.
    if (!(context.getLevel() instanceof ServerLevel level) || context.getEntity() == null) return false;
    LivingEntity source = null;
    try {
      source = level.getEntity(UUID.fromString(owner)) instanceof LivingEntity living ? living : null;
    } catch (IllegalArgumentException ignored) { return false; }
    if (source == null) return false;
    LivingEntity hit = context.getLivingEntity();
    // The impact point is the struck living entity's centre, else the block's centre, else the
    // acting entity's position.
    Vec3 center = hit != null ? hit.getBoundingBox().getCenter()
        : context.getBlockPos() != null ? Vec3.atCenterOf(context.getBlockPos()) : context.getEntity().position();
    Vec3 motion = context.getEntity().getDeltaMovement();
    // Movement below 0.01 blocks per tick gives no usable direction, so the shooter's look
    // direction drives the destruction instead.
    if (motion.lengthSqr() < 0.0001) motion = source.getLookAngle();
    if (hit != null && hit != source && damage > 0) hit.hurtServer(level, damageSource(source), damage);
    // The struck entity is passed as direct, so area skips its damage but still knocks it back.
    area(source, center, radius, areaDamage, knockback, hit);
    Action.runList(actions, context);
    // Block actions follow only when at least one block actually broke.
    if (hit == null && context.getBlockPos() != null) {
      var result = BlockDestruction.apply(level, source, center, motion, shape,
          strength * multiplier, policy);
      if (result.destroyed() > 0) Action.runList(blockActions, context);
    }
    return true;
  }

  /**
   * Affects every living entity in the sphere except source, plus direct even if it lies outside
   * the sphere; direct gets knockback but not area damage.
   */
  public static void area(LivingEntity source, Vec3 center, double radius, float damage,
      float knockback, LivingEntity direct) {
    if (!(source.level() instanceof ServerLevel level)) return;
    // The box is inflated by at least 0.1, so a zero radius still queries a small region around
    // center.
    for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
        new AABB(center, center).inflate(Math.max(0.1, radius)),
        e -> e != source && e.isAlive() && (e == direct
            || e.getBoundingBox().getCenter().distanceToSqr(center) <= radius * radius))) {
      if (target != direct && damage > 0) target.hurtServer(level, damageSource(source), damage);
      if (knockback > 0) {
        Vec3 push = target.getBoundingBox().getCenter().subtract(center);
        // A target at the centre would give a zero-length push, so the shooter's look direction is
        // used instead.
        if (push.lengthSqr() < 0.01) push = source.getLookAngle();
        // Knockback 20 gives 3.0, halved to 1.5 by 0.5 resistance, with an upward lift of 0.3.
        // Knockback 1 is raised to the 0.4 floor. Full resistance leaves 0, so no motion is
        // applied.
        double strength = Math.min(8.0, Math.max(0.4, knockback * 0.15))
            * (1 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength > 0)
          DirectedMotionAbility.motion(target, target.getDeltaMovement()
              .add(push.normalize().scale(strength)).add(0, Math.min(0.7, strength * 0.2), 0));
      }
    }
  }

  /**
   * Uses the explosion damage type attributed to the shooter, and throws if the registry or that
   * entry is missing.
   */
  private static DamageSource damageSource(LivingEntity source) {
    return new DamageSource(source.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
        .getOrThrow(DamageTypes.EXPLOSION), source);
  }

  @Override public ActionSerializer<?> getSerializer() {
    return FenviliaAbilities.STOCKPILE_IMPACT.get();
  }

  /**
   * Supplies CODEC to Palladium and describes each setting for generated documentation.
   */
  public static final class Serializer extends ActionSerializer<StockpileImpactAction> {
    @Override public MapCodec<StockpileImpactAction> codec() { return CODEC; }

    @Override public void addDocumentation(CodecDocumentationBuilder<Action, StockpileImpactAction> builder, HolderLookup.Provider provider) {
      builder.addOptional("owner", SettingType.simple("String"), "Owner attribution for the action.");
      builder.addOptional("strength", SettingType.simple("Number"), "Destruction strength used by the configured block policy.");
      builder.addOptional("damage", SettingType.simple("Number"), "Damage applied to a hit target.");
      builder.addOptional("area_damage", SettingType.simple("Boolean"), "Whether impact damage is applied throughout the configured area.");
      builder.addOptional("radius", SettingType.simple("Number"), "Effect radius in blocks.");
      builder.addOptional("knockback", SettingType.simple("Number"), "Knockback strength applied to affected entities.");
      builder.addOptional("destruction_multiplier", SettingType.simple("Number"), "Multiplier converting the impact strength to block destruction.");
      builder.addOptional("shape", SettingType.simple("JSON object"), "Shape used to select affected blocks.");
      builder.addOptional("policy", SettingType.simple("JSON object"), "Destruction policy, including hardness limits and protection rules.");
      builder.addOptional("actions", SettingType.simple("List"), "Actions executed by the impact.");
      builder.addOptional("block_actions", SettingType.simple("List"), "Actions executed for affected blocks.");
      builder.setDescription("Shooter-attributed Stockpile shockwave: direct and area damage, radial knockback, hardness-limited destruction and native impact actions. Only the actual shooter is excluded. block_actions run only when blocks break. stockpile_projectile supplies owner and strength at firing time.");
    }
  }
}
