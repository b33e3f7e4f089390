/*
 * Supplies gun animation values to Palladium MoLang expressions under the "fenvilia_gun" query.
 * shot stamps the main-hand item with the game time, and recoil and drum read that stamp back to
 * time a six-tick animation. Each GunMotion wraps one entity context and looks up the held weapon
 * on each call. It caches the aim ability per tick and keeps the last solved two-grip pose until
 * its inputs change. get turns a query name into a function that evaluates its arguments and calls
 * the matching binding.
 */
package net.fenvilia.weapon;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.threetag.palladium.documentation.MoLangQueryDocumentationBuilder;
import net.threetag.palladium.event.RegisterMoLangQueriesEvent;
import net.threetag.palladium.logic.molang.EntityContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

import team.unnamed.mocha.runtime.binding.Binding;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.ObjectProperty;
import team.unnamed.mocha.runtime.value.ObjectValue;
import team.unnamed.mocha.runtime.value.Value;

public final class GunMotion implements ObjectValue {
	/**
	 * Overwrites any earlier stamp, so a new shot restarts the recoil and drum timers.
	 */
	public static void shot(LivingEntity owner) { owner.getMainHandItem().set(WeaponComponents.SHOT_CLOCK.get(), owner.level().getGameTime()); }
	// Eased kick over the first tick, then recovery over the next five.
	public static float recoil(LivingEntity owner, float partial) {
		var stamp = owner.getMainHandItem().get(WeaponComponents.SHOT_CLOCK.get());
		if (stamp == null) return 0;
		double age = owner.level().getGameTime() - stamp + partial;
		if (age < 0 || age >= 6) return 0;
		double eased = age < 1 ? age : 1 - (age - 1) / 5;
		// Smoothstep of the eased value: at age 0.5 or 3.5 the eased value is 0.5 and so is the
		// result, and at age 1 it peaks at 1.
		return (float) (eased * eased * (3 - 2 * eased));
	}

	private final EntityContext context;
	/**
	 * Last inputs used to build cached; pitch starts as NaN, which never compares equal, so the
	 * first pose call always solves.
	 */
	private String classic = "";
	private boolean rifle, pistol, tec9, shotgun;
	private float pitch = Float.NaN, yaw;
	private MinigunPose.Pose cached;
	/**
	 * The aim ability is looked up again only when the entity's tick count moves on or the
	 * weapon's aiming ability reference changes; MIN_VALUE forces a lookup on the first call.
	 */
	private AbilityInstance<?> aim;
	private int aimTick = Integer.MIN_VALUE;
	private String aimRef = "";
	public GunMotion(EntityContext context) { this.context = context; }
	private float aimProgress() {
		if (!(context.entity() instanceof LivingEntity owner)) return 0;
		var weapon = WeaponService.weapon(owner.getMainHandItem()).orElse(null);
		if (weapon == null) return 0;
		if (aimTick != owner.tickCount || !aimRef.equals(weapon.aimingAbility())) {
			aimTick = owner.tickCount;
			aimRef = weapon.aimingAbility();
			aim = AbilityReference.parse(aimRef).getInstance(owner);
		}
		// The Glock takes its progress from GlockPose instead of the ability timer, though the
		// cache above is still refreshed.
		if (weapon.id().equals("fenvilia:glock_18")) return GlockPose.aimProgress(owner, context.partialTick());
		return aim == null ? 0 : aim.getAnimationTimerProgressEased(context.partialTick());
	}
	@Binding(value = "aim_pitch", pure = false) public float aimPitch(float rest, float kick) {
		// Blends the resting pitch toward the interpolated view pitch by aim progress, then
		// subtracts kick times recoil. Example: rest 20, view pitch -10, progress 0.5, kick 3 and
		// recoil 0.5 give 10 - 5 - 1.5 = 3.5.
		return !(context.entity() instanceof LivingEntity owner) ? rest : rest * (1 - aimProgress()) + Mth.lerp(context.partialTick(), owner.xRotO, owner.getXRot()) * aimProgress() - kick * recoil();
	}
	@Binding(value = "aim_yaw", pure = false) public float aimYaw() {
		if (!(context.entity() instanceof LivingEntity owner)) return 0;
		float partial = context.partialTick();
		// Head yaw minus body yaw, wrapped into -180..180 so head 350 over body 10 gives -20
		// rather than 340, then scaled by aim progress.
		return Mth.wrapDegrees(Mth.rotLerp(partial, owner.yHeadRotO, owner.getYHeadRot()) - Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot)) * aimProgress();
	}
	@Binding(value = "recoil", pure = false) public float recoil() { return context.entity() instanceof LivingEntity owner ? recoil(owner, context.partialTick()) : 0; }
	@Binding(value = "slide", pure = false) public float slide() {
		if (!(context.entity() instanceof LivingEntity owner)) return 0;
		var weapon = WeaponService.weapon(owner.getMainHandItem()).orElse(null);
		// No weapon or no cycle gives 0; an empty magazine returns the cycle's own travel value
		// instead of the timed travel.
		return weapon == null || weapon.cycle() == null ? 0 : WeaponService.magazine(owner.getMainHandItem()).rounds() == 0 ? weapon.cycle().travel() : WeaponCycles.travel(owner, context.partialTick());
	}
	@Binding(value = "bolt", pure = false) public float bolt() { return context.entity() instanceof LivingEntity owner ? WeaponCycles.travel(owner, context.partialTick()) : 0; }
	@Binding(value = "drum", pure = false) public float drum() {
		if (!(context.entity() instanceof LivingEntity owner)) return 0;
		// Each spent chamber of six adds 60, so 4 rounds left gives 120.
		float proved = (6 - WeaponService.magazine(owner.getMainHandItem()).rounds()) * 60;
		var stamp = owner.getMainHandItem().get(WeaponComponents.SHOT_CLOCK.get());
		if (stamp == null) return proved;
		double age = owner.level().getGameTime() - stamp + context.partialTick();
		if (age < 0 || age >= 6) return proved;
		double eased = age / 6;
		// Within six ticks of a shot the angle moves from the previous chamber to the current one:
		// at age 3 the eased fraction is 0.5, giving 120 - 60 + 30 = 90.
		return proved - 60 + (float) (60 * eased * eased * (3 - 2 * eased));
	}
	@Binding(value = "pose", pure = false) public float pose(float field, float p, float y) {
		String nextClassic = context.entity() instanceof LivingEntity owner && ClassicRiflePose.is(owner.getMainHandItem())
			? WeaponService.weapon(owner.getMainHandItem()).orElseThrow().id() : "";
		boolean nextTec9 = context.entity() instanceof LivingEntity owner && Tec9Pose.is(owner.getMainHandItem());
		boolean nextPistol = context.entity() instanceof LivingEntity owner && GlockPose.is(owner.getMainHandItem());
		boolean nextShotgun = context.entity() instanceof LivingEntity owner && M26Pose.is(owner.getMainHandItem());
		boolean nextRifle = context.entity() instanceof LivingEntity owner && F2000Pose.is(owner.getMainHandItem());
		// Solves again only when pitch, yaw or the weapon family differs from the cached inputs;
		// otherwise the previous pose is reused.
		if (cached == null || pitch != p || yaw != y || rifle != nextRifle || shotgun != nextShotgun || pistol != nextPistol || tec9 != nextTec9 || !classic.equals(nextClassic)) {
			pitch = p; yaw = y; rifle = nextRifle; shotgun = nextShotgun; pistol = nextPistol; tec9 = nextTec9; classic = nextClassic;
			// Priority: ClassicRiflePose, then Tec9Pose, GlockPose, M26Pose and F2000Pose, with
			// MilkorPose when none match.
			cached = !classic.isEmpty() ? ClassicRiflePose.solve(classic, p, y) : tec9 ? Tec9Pose.solve(p, y) : pistol ? GlockPose.solve(p, y) : shotgun ? M26Pose.solve(p, y) : nextRifle ? F2000Pose.solve(p, y) : MilkorPose.solve(p, y);
		}
		// field is truncated to an int; 0 to 3 pick grip coordinates, and any value outside 0..4
		// yields 0.
		return switch ((int) field) {
			case 0 -> cached.rightX();
			case 1 -> cached.rightZ();
			case 2 -> cached.leftX();
			case 3 -> cached.leftZ();
			// Support-arm scale: the support grip's distance from the Milkor left shoulder,
			// divided by 10 for every other family and by 8 for the Milkor fallback.
			case 4 -> (float) (cached.support().distanceTo(MilkorPose.LEFT_SHOULDER) / (rifle || shotgun || pistol || tec9 || !classic.isEmpty() ? 10 : 8));
			default -> 0;
		};
	}
	/**
	 * Each lookup returns a new function whose arguments are evaluated in call order: rest then
	 * kick for aim_pitch, and field, pitch, yaw for pose. Unknown names give 0.
	 */
	public Value get(String name) { return (Function) (execution, arguments) -> switch (name) {
		case "aim_pitch" -> Value.of(aimPitch(arguments.next().eval().getAsNumber(), arguments.next().eval().getAsNumber()));
		case "aim_yaw" -> Value.of(aimYaw());
		case "recoil" -> Value.of(recoil());
		case "slide" -> Value.of(slide());
		case "bolt" -> Value.of(bolt());
		case "drum" -> Value.of(drum());
		case "pose" -> Value.of(pose(arguments.next().eval().getAsNumber(), arguments.next().eval().getAsNumber(), arguments.next().eval().getAsNumber()));
		default -> Value.of(0.0F);
	}; }
	public ObjectProperty getProperty(String name) { return new ObjectProperty() {
		public Value value() { return GunMotion.this.get(name); }
		public boolean constant() { return false; }
	}; }

	public static void register() {
		// Registers WeaponCycles as well; the query listener then builds a new GunMotion for each
		// entity context.
		WeaponCycles.register();
		NeoForge.EVENT_BUS.addListener(RegisterMoLangQueriesEvent.class, event -> event.register("fenvilia_gun", GunMotion.class, GunMotion::new, value -> value
			.setDescription("Server-confirmed launcher kick.")
			.add("recoil", "Smooth six-tick kick and recovery after a successful shot.")
			.add("aim_pitch", "Interpolated weapon pitch with eased aim and recoil.", MoLangQueryDocumentationBuilder.argument("rest", "Resting pitch."), MoLangQueryDocumentationBuilder.argument("kick", "Visual recoil multiplier."))
			.add("aim_yaw", "Interpolated wrapped head yaw relative to the torso.")
			.add("bolt", "Native server-confirmed bolt travel.")
			.add("slide", "Native shot travel with empty-magazine lock.")
			.add("drum", "Six-chamber drum angle, indexed by successful shots.")
			.add("pose", "Two-handle launcher grip solver.", MoLangQueryDocumentationBuilder.argument("field", "Right X/Z, left X/Z, support-arm scale: 0..4."), MoLangQueryDocumentationBuilder.argument("pitch", "Weapon pitch."), MoLangQueryDocumentationBuilder.argument("yaw", "Weapon yaw relative to torso."))));
	}
}
