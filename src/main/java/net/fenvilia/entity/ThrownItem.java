/*
 * Runs a thrown item stack as a server-side projectile that deals damage scaled by the thrower's
 * strength and the item, then either drops the stack as an item or keeps flying, depending on the
 * profile's mode string. The thrower calls configure, and optionally assist, before the entity
 * ticks. tick steers a returning throw back to the owner's hand and catches it there. onHitEntity
 * and onHitBlock decide whether to pierce, bounce, return, break a block or drop. Bounce count,
 * age, return state and the per-leg hit sets are shared by these paths and are saved with the
 * entity.
 */
package net.fenvilia.entity;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.mixin.ProjectileHitInvoker;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.weapon.RicochetAssist;
import net.fenvilia.weapon.ThrowPhysics;
import net.fenvilia.weapon.WeaponService;

public final class ThrownItem extends ThrowableItemProjectile {
	/**
	 * Default profile until configure or a loaded save replaces it; getDefaultGravity reads it, so
	 * gravity follows whichever profile is current.
	 */
	private ThrowPhysics.Profile profile = new ThrowPhysics.Profile(
		"power",
		3.5,
		0.05,
		0.6,
		1.25,
		4,
		200,
		60,
		0.12,
		3.0,
		3.0
	);
	/**
	 * UUIDs struck on the outward leg and on the return leg, so each living entity is damaged at
	 * most once per leg.
	 */
	private final HashSet<UUID> outboundHits = new HashSet<>();
	private final HashSet<UUID> returnHits = new HashSet<>();
	private float damage;
	private int age;
	private int bounces;
	private boolean returning;
	private boolean leftHand;
	/**
	 * Set only while an intercepted projectile runs its own hit handling, so any nested
	 * onHitEntity call on this item returns at once.
	 */
	private boolean processingIntercept;
	/**
	 * Ricochet route whose steps are matched, in order, against the blocks actually hit; it is
	 * cleared as soon as a hit departs from it.
	 */
	private RicochetAssist.Plan assistPlan;
	private double assistAngle;

	public ThrownItem(EntityType<? extends ThrownItem> type, Level level) {
		super(type, level);
	}

	@Override
	protected Item getDefaultItem() {
		return Items.STICK;
	}

	@Override
	protected double getDefaultGravity() {
		return this.profile.gravity();
	}

	/**
	 * Sets the profile first, so the speed and damage below use the new profile. The damage is
	 * fixed here from the stack at throw time and is not recomputed in flight.
	 */
	public void configure(LivingEntity owner, ItemStack stack, ThrowPhysics.Profile profile, boolean left, Vec3 origin) {
		this.profile = profile;
		this.leftHand = left;
		this.setOwner(owner);
		this.setItem(stack);
		this.setPos(origin);
		this.damage = damage(owner, stack, profile);
		this.setDeltaMovement(owner.getLookAngle().scale(profile.speed()));
	}

	public static float damage(LivingEntity owner, ItemStack item, ThrowPhysics.Profile profile) {
		var attribute = owner.getAttribute(Attributes.ATTACK_DAMAGE);
		// Detached copy of the owner's attack damage, so removing held-item bonuses never changes
		// the owner's real attribute.
		var strengthAttribute = new AttributeInstance(Attributes.ATTACK_DAMAGE, ignored -> {});
		strengthAttribute.setBaseValue(attribute.getBaseValue());
		var heldModifiers = new HashSet<Identifier>();

		// Collects the ids of attack damage modifiers granted by both hands' items, so a held
		// weapon's bonus is not counted as strength.
		for (var slot : new EquipmentSlot[] {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
			owner.getItemBySlot(slot).forEachModifier(slot, (type, modifier) -> {
				if (type.equals(Attributes.ATTACK_DAMAGE)) {
					heldModifiers.add(modifier.id());
				}
			});
		}

		for (var modifier : attribute.getModifiers()) {
			if (!heldModifiers.contains(modifier.id())) {
				strengthAttribute.addTransientModifier(modifier);
			}
		}

		var strength = strengthAttribute.getValue();
		// Block items scale strength by their block's hardness at the owner's position; every
		// other item uses a multiplier of 1.
		double multiplier = item.getItem() instanceof BlockItem block
			? ThrowPhysics.hardnessMultiplier(block.getBlock().defaultBlockState().getDestroySpeed(owner.level(), owner.blockPosition()))
			: 1;
		// The item's own attack bonus, computed from a base of 1 minus 1: a +6 sword gives 6, and
		// an item with no modifiers gives 0.
		double tool = Math.max(0, item.getAttributeModifiers().compute(Attributes.ATTACK_DAMAGE, 1, EquipmentSlot.MAINHAND) - 1);
		double arrow = item.is(ItemTags.ARROWS) ? profile.arrowDamageBonus() : 0;
		// For example, base 2, strength 1, strength factor 1, multiplier 1, no tool or arrow
		// bonus, and both multipliers 1 give (2 + 1) × 1 × 1 = 3.
		return (float) ((profile.baseDamage() + strength * profile.strengthFactor() * multiplier + tool + arrow)
			* profile.damageMultiplier() * WeaponService.factor(owner));
	}

	/**
	 * Reads as (main arm is left) == left, so the main hand is returned exactly when the requested
	 * side matches the owner's main arm.
	 */
	public static InteractionHand hand(LivingEntity owner, boolean left) {
		return owner.getMainArm() == HumanoidArm.LEFT == left ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
	}

	public static Vec3 origin(LivingEntity owner, boolean left) {
		return origin(owner, left, owner.getLookAngle());
	}

	/**
	 * Just below eye level, shifted 0.25 sideways, perpendicular to the direction and the up axis,
	 * with the sign chosen by hand.
	 */
	public static Vec3 origin(LivingEntity owner, boolean left, Vec3 direction) {
		return owner.getEyePosition()
			.add(0, -0.1, 0)
			.add(direction.cross(new Vec3(0, 1, 0)).normalize().scale(left ? -0.25 : 0.25));
	}

	/**
	 * Applies only to ricochet throws whose owner is living, when the plan passes its usability
	 * check and was built for the same hand. The throw is then relaunched from that hand along the
	 * plan's launch direction.
	 */
	public void assist(RicochetAssist.Plan plan, double angle) {
		if (!(this.getOwner() instanceof LivingEntity owner) || !this.profile.mode().equals("ricochet") || !plan.usable(owner, angle, 70) || plan.left() != this.leftHand) {
			return;
		}

		this.assistPlan = plan;
		this.assistAngle = angle;
		this.setPos(origin(owner, this.leftHand, plan.launch()));
		this.setDeltaMovement(plan.launch().scale(this.profile.speed()));
	}

	@Override
	public void tick() {
		if (this.level().isClientSide()) {
			super.tick();
			return;
		}
		// Age counts server ticks; a throw that outlives its lifetime, or whose stack was emptied,
		// drops whatever it still holds.
		if (++this.age > this.profile.lifetime() || this.getItem().isEmpty()) {
			this.drop();
			return;
		}
		// Return ends without a catch if the owner is gone, dead or in another level.
		if (this.returning) {
			if (!(this.getOwner() instanceof LivingEntity owner) || !owner.isAlive() || owner.level() != this.level()) {
				this.returning = false;
			} else {
				var hand = origin(owner, this.leftHand);
				var before = this.position();
				var movement = this.getDeltaMovement();
				// Nearest point to the hand on this tick's movement segment, so a fast throw
				// cannot pass the hand between ticks. Example: start (0,0,0), motion (2,0,0), hand
				// (1,0.5,0) gives t = 2/4 = 0.5, point (1,0,0), squared distance 0.25.
				var closest = before.add(movement.scale(Math.clamp(hand.subtract(before).dot(movement) / Math.max(1.0E-5, movement.lengthSqr()), 0, 1)));

				// A squared distance below 0.6 means within about 0.77 blocks of the hand.
				if (closest.distanceToSqr(hand) < 0.6) {
					this.catchItem(owner);
					return;
				}

				var desired = hand.subtract(this.position());
				// When heading more than about 104° away from the hand, the item stops returning
				// instead of turning back.
				if (this.getDeltaMovement().normalize().dot(desired.normalize()) < -0.25) {
					this.returning = false;
				} else {
					this.setDeltaMovement(ThrowPhysics.steer(this.getDeltaMovement(), desired, this.profile.returnTurn()));
				}
			}
		}
		super.tick();
	}

	@Override
	protected boolean canHitEntity(Entity entity) {
		if (entity == this.getOwner() || entity == this || entity.isRemoved()) return false;
		// Intercept throws accept any projectile, ahead of the living-entity rules below.
		if (this.profile.mode().equals("intercept") && entity instanceof Projectile) return true;
		// On the way back, skips an entity already hit outward while the item is still inside its
		// slightly enlarged box, so it does not strike it again on the turn.
		if (
			this.returning
				&& this.outboundHits.contains(entity.getUUID())
				&& entity.getBoundingBox().inflate(0.2).contains(this.position())
		) return false;
		// Otherwise only living entities not yet hit on the current leg qualify.
		return entity instanceof LivingEntity && !(this.returning ? this.returnHits : this.outboundHits).contains(entity.getUUID()) && super.canHitEntity(entity);
	}

	@Override
	protected void onHitEntity(EntityHitResult hit) {
		if (!(this.level() instanceof ServerLevel level)) return;
		if (this.processingIntercept) return;
		impact(hit.getLocation());

		if (this.profile.mode().equals("intercept") && hit.getEntity() instanceof Projectile target) {
			// The target is told it was hit by this item at the same point; its own hit logic runs
			// unless the NeoForge impact event for it is cancelled.
			var incomingHit = new EntityHitResult(this, hit.getLocation());
			this.processingIntercept = true;
			try {
				if (!EventHooks.onProjectileImpact(target, incomingHit)) {
					((ProjectileHitInvoker) target).fenvilia$hit(incomingHit);
				}
			} finally {
				this.processingIntercept = false;
			}

			// An intercept throw always ends once it has met a projectile.
			this.drop();
			return;
		}

		if (hit.getEntity() instanceof LivingEntity victim) {
			(this.returning ? this.returnHits : this.outboundHits).add(victim.getUUID());
			// The direct source is this item and the causing entity is the owner; the damage type
			// must be registered, or lookup throws.
			var source = new DamageSource(
				level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:thrown_item"))),
				this,
				this.getOwner()
			);
			var amount = EnchantmentHelper.modifyDamage(level, this.getItem(), victim, source, this.damage);

			if (victim.hurtServer(level, source, amount)) {
				EnchantmentHelper.doPostAttackEffectsWithItemSource(level, victim, source, this.getItem());
				var knockback = EnchantmentHelper.modifyKnockback(level, this.getItem(), victim, source, 0);
				if (knockback > 0) victim.knockback(knockback, this.getDeltaMovement().x * -1, this.getDeltaMovement().z * -1);
				var weapon = this.getItem().get(DataComponents.WEAPON);
				// Wears the stack by the weapon component's per-attack amount, or by 1 without
				// one, and only when the hit dealt damage.
				this.getItem().hurtAndBreak(weapon == null ? 1 : weapon.itemDamagePerAttack(), level, this.getOwner() instanceof LivingEntity living ? living : null, item -> {});
			}
		}

		// Piercing throws keep flying after hitting an entity.
		if (this.profile.mode().equals("piercing")) return;
		// A returning rebound keeps flying back towards its owner.
		if (this.profile.mode().equals("rebound") && this.returning) return;
		// An outward rebound tries to fly straight back along its path; once the bounce limit is
		// reached it drops.
		if (this.profile.mode().equals("rebound") && bounce(this.getDeltaMovement().scale(-1))) return;

		this.drop();
	}

	@Override
	protected void onHitBlock(BlockHitResult hit) {
		if (!(this.level() instanceof ServerLevel level)) return;
		super.onHitBlock(hit);
		impact(hit.getLocation());

		// Power throws try to break the hit block using the throw's damage; the wave particle is
		// shown only when a block was destroyed and the particle type is registered.
		if (this.profile.mode().equals("power") && this.getOwner() instanceof LivingEntity owner && BlockDestruction.destroy(
			level,
			owner,
			hit.getBlockPos(),
			this.damage,
			new DestructionPolicy(false, true, 1)
		)) {
			var type = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:sonic_wave"));
			if (type instanceof SimpleParticleType particle) {
				var point = hit.getLocation();
				level.sendParticles(particle, true, false, point.x, point.y, point.z, 1, 0, 0, 0, 0);
			}
		}

		// After a successful bounce, the item is moved 0.02 off the face along its normal so the
		// next tick does not start inside the block.
		if (!((this.profile.mode().equals("ricochet") || this.profile.mode().equals("rebound")) && bounce(this.reflection(hit)))) this.drop();
		else this.setPos(hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(0.02)));
	}

	/**
	 * The plain mirror reflection, bent toward the planned route when the current hit matches the
	 * next plan step.
	 */
	private Vec3 reflection(BlockHitResult hit) {
		var normal = Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i());
		var reflected = ThrowPhysics.reflect(this.getDeltaMovement(), normal);

		if (this.assistPlan == null) return reflected;
		var target = this.getOwner() instanceof LivingEntity living ? this.assistPlan.entity(living) : null;
		if (target == null || !target.isAlive() || this.bounces >= this.assistPlan.steps().size()) {
			this.assistPlan = null;
			return reflected;
		}

		// Indexed by bounces completed so far, since reflection is computed before bounce
		// increments the counter.
		final var step = this.assistPlan.steps().get(this.bounces);
		if (!step.block().equals(hit.getBlockPos()) || step.face() != hit.getDirection()) {
			this.assistPlan = null;
			return reflected;
		}

		final var adjusted = RicochetAssist.redirect(reflected, step.direction(), normal, this.assistAngle);
		// redirect returns the same vector when it makes no change, which ends assisted steering.
		if (adjusted == reflected) this.assistPlan = null;
		return adjusted;
	}

	private boolean bounce(Vec3 reflected) {
		// Post-increment counts refused bounces too; with a limit of 4, the fifth bounce is
		// refused.
		if (this.bounces++ >= this.profile.bounces()) return false;
		this.setDeltaMovement(reflected);
		// Only rebound throws still within their return window may start returning, and canReturn
		// makes the final decision.
		if (this.profile.mode().equals("rebound") && this.age <= this.profile.returnWindow() && this.getOwner() instanceof LivingEntity owner) {
			final var target = origin(owner, this.leftHand);
			target.subtract(this.position());
			if (ThrowPhysics.canReturn(owner, this.position(), target, reflected)) this.returning = true;
		}
		return true;
	}

	private void impact(Vec3 position) {
		var level = (ServerLevel) this.level();
		level.sendParticles(ParticleTypes.CRIT, position.x, position.y, position.z, 4, 0.08, 0.08, 0.08, 0.04);
		var sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:metal_hit"));
		level.playSound(null, position.x, position.y, position.z, sound, SoundSource.PLAYERS, 3, 1.8f);
	}

	private void catchItem(LivingEntity owner) {
		// The stack is copied and then cleared before the entity is discarded, so the item exists
		// in only one place.
		var item = this.getItem().copy();
		this.setItem(ItemStack.EMPTY);
		this.discard();
		var hand = hand(owner, this.leftHand);
		// Goes to the throwing hand if it is empty, otherwise into a player's inventory, otherwise
		// to the ground at the owner.
		if (owner.getItemInHand(hand).isEmpty()) owner.setItemInHand(hand, item);
		else if (owner instanceof Player player) player.getInventory().placeItemBackInInventory(item);
		else owner.spawnAtLocation((ServerLevel) this.level(), item);
		// Players get a catch marker on the throwing side with a value of 8.
		if (owner instanceof Player) PlayerAttachments.set(owner, "fenvilia:ballistic_precision/catch_" + (this.leftHand ? "left" : "right"), 8);
	}

	public void drop() {
		// Only the server spawns the item entity; the stack is emptied first so it is handed over
		// only once.
		if (this.level() instanceof ServerLevel level && !this.getItem().isEmpty()) {
			var item = this.getItem().copy();
			this.setItem(ItemStack.EMPTY);
			this.spawnAtLocation(level, item);
		}
		this.discard();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.store("Profile", ThrowPhysics.Profile.CODEC, this.profile);
		output.putFloat("Damage", this.damage);
		output.putInt("Age", this.age);
		output.putInt("Bounces", this.bounces);
		output.putBoolean("Returning", this.returning);
		output.putBoolean("LeftHand", this.leftHand);
		// Assist fields are written only while a plan is active; the angle means nothing without
		// one.
		if (this.assistPlan != null) {
			output.store("AssistPlan", RicochetAssist.Plan.CODEC, this.assistPlan);
			output.putDouble("AssistAngle", this.assistAngle);
		}
		output.store("OutboundHits", UUIDUtil.CODEC.listOf(), List.copyOf(this.outboundHits));
		output.store("ReturnHits", UUIDUtil.CODEC.listOf(), List.copyOf(this.returnHits));
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// A missing or unreadable profile keeps the current default.
		this.profile = input.read("Profile", ThrowPhysics.Profile.CODEC).orElse(this.profile);
		this.damage = input.getFloatOr("Damage", 0);
		this.age = input.getIntOr("Age", 0);
		this.bounces = input.getIntOr("Bounces", 0);
		this.returning = input.getBooleanOr("Returning", false);
		this.leftHand = input.getBooleanOr("LeftHand", false);
		this.assistPlan = input.read("AssistPlan", RicochetAssist.Plan.CODEC).orElse(null);
		// The loaded angle is limited to the range 0 to 45.
		this.assistAngle = Math.clamp(input.getDoubleOr("AssistAngle", 0), 0, 45);
		this.outboundHits.addAll(input.read("OutboundHits", UUIDUtil.CODEC.listOf()).orElse(List.of()));
		this.returnHits.addAll(input.read("ReturnHits", UUIDUtil.CODEC.listOf()).orElse(List.of()));
	}
}
