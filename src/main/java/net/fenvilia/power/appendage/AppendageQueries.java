/*
 * Serves appendage pose readings to MoLang expressions under two query namespaces, each creating
 * one instance per EntityContext. Every query forwards the context's entity, a truncated chain
 * index, a joint, an axis slot and the partial tick to a static Reader hook: mechanical instances
 * use mechanicalReader, plain ones use reader. Both hooks return 0 until replaced, and every query
 * except angle puts a fixed constant in the axis slot to pick its reading. Plain instances answer
 * 0 to contact, precision, spin, spin_angle and closed without calling a hook.
 */
package net.fenvilia.power.appendage;

import static net.threetag.palladium.documentation.MoLangQueryDocumentationBuilder.argument;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.threetag.palladium.event.RegisterMoLangQueriesEvent;
import net.threetag.palladium.logic.molang.EntityContext;

import team.unnamed.mocha.runtime.binding.Binding;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.ObjectProperty;
import team.unnamed.mocha.runtime.value.ObjectValue;
import team.unnamed.mocha.runtime.value.Value;

public final class AppendageQueries implements ObjectValue {
	private static Reader reader = (_entity, _chain, _joint, _axis, _partialTick, _context) -> 0;
	/**
	 * Copies the default reference once at class initialisation, so a later call to reader does
	 * not change the mechanical hook.
	 */
	private static Reader mechanicalReader = reader;
	private final boolean mechanical;
	private final EntityContext context;
	/**
	 * Per-instance cache of the callables handed out by get, keyed by query name.
	 */
	private final Map<String, Function<Object>> functions = new HashMap<>();

	public AppendageQueries(EntityContext context) {
		this(context, false);
	}

	public AppendageQueries(EntityContext context, boolean mechanical) {
		this.context = context;
		this.mechanical = mechanical;
	}

	/**
	 * Takes effect for existing instances too, since the hook field is read on every query.
	 */
	public static void mechanicalReader(Reader value) {
		mechanicalReader = value;
	}
	public static void reader(Reader value) { reader = value; }

	@Binding(value = "grip", pure = false)
	public float grip(float chain) {
		// Truncates the float argument toward zero, so chain 1.7 reads chain 1; non-living
		// entities get 0.
		return context.entity() instanceof LivingEntity e ? (mechanical ? mechanicalReader : reader)
				.read(e, (int) chain, 0, 3, context.partialTick(), context) : 0;
	}

	@Binding(value = "contact", pure = false)
	public float contact(float chain) {
		// Checks the flag before the entity, so plain instances return 0 even for living entities;
		// joint 0 and axis 9 select this reading.
		return mechanical && context.entity() instanceof LivingEntity e
				? mechanicalReader.read(e, (int) chain, 0, 9, context.partialTick(), context) : 0;
	}

	@Binding(value = "precision", pure = false)
	public float precision(float chain) {
		return mechanical && context.entity() instanceof LivingEntity e
				? mechanicalReader.read(e, (int) chain, 0, 10, context.partialTick(), context) : 0;
	}

	@Binding(value = "spin", pure = false)
	public float spin(float chain) {
		return mechanical && context.entity() instanceof LivingEntity e
				? mechanicalReader.read(e, (int) chain, 0, 12, context.partialTick(), context) : 0;
	}

	@Binding(value = "spin_angle", pure = false)
	public float spinAngle(float chain) {
		return mechanical && context.entity() instanceof LivingEntity e
				? mechanicalReader.read(e, (int) chain, 0, 13, context.partialTick(), context) : 0;
	}

	@Binding(value = "closed", pure = false)
	public float closed(float chain) {
		return mechanical && context.entity() instanceof LivingEntity e
				? mechanicalReader.read(e, (int) chain, 0, 11, context.partialTick(), context) : 0;
	}

	@Binding(value = "stretch", pure = false)
	public float stretch(float chain) {
		// Falls back to 1 instead of 0 when the entity is not living.
		return context.entity() instanceof LivingEntity e ? (mechanical ? mechanicalReader : reader)
				.read(e, (int) chain, 0, 5, context.partialTick(), context) : 1;
	}

	@Binding(value = "phase", pure = false)
	public float phase(float clip) {
		// The clip index travels in the chain slot of the hook.
		return context.entity() instanceof LivingEntity e ? (mechanical ? mechanicalReader : reader)
				.read(e, (int) clip, 0, 4, context.partialTick(), context) : 0;
	}

	@Binding(value = "angle", pure = false)
	public float angle(float chain, float joint, float axis) {
		// Passes all three arguments through truncated, so axis here is the caller's value rather
		// than a fixed constant.
		return context.entity() instanceof LivingEntity e ? (mechanical ? mechanicalReader : reader)
				.read(e, (int) chain, (int) joint, (int) axis, context.partialTick(), context) : 0;
	}

	@Override
	public Value get(String k) {
		// Builds one callable per key on first lookup and reuses it; each call evaluates its
		// arguments in order, angle taking chain, joint then axis, and unknown keys yield 0
		// without reading any argument.
		return functions.computeIfAbsent(k, _k -> (_scope, arguments) -> Value.of(switch (k) {
			case "spin" -> spin(arguments.next().eval().getAsNumber());
			case "spin_angle" -> spinAngle(arguments.next().eval().getAsNumber());
			case "grip" -> grip(arguments.next().eval().getAsNumber());
			case "precision" -> precision(arguments.next().eval().getAsNumber());
			case "contact" -> contact(arguments.next().eval().getAsNumber());
			case "closed" -> closed(arguments.next().eval().getAsNumber());
			case "stretch" -> stretch(arguments.next().eval().getAsNumber());
			case "phase" -> phase(arguments.next().eval().getAsNumber());
			case "angle" -> angle(arguments.next().eval().getAsNumber(),
					arguments.next().eval().getAsNumber(), arguments.next().eval().getAsNumber());
			default -> 0F;
		}));
	}

	@Override
	public ObjectProperty getProperty(String key) {
		// Returns a fresh property on each lookup whose value goes through get, reporting itself
		// as non-constant like the pure = false bindings.
		return new ObjectProperty() {
			@Override
			public Value value() {
				return AppendageQueries.this.get(key);
			}

			@Override
			public boolean constant() {
				return false;
			}
		};
	}

	public static void register() {
		// Registers two listeners on the NeoForge event bus: the mechanical namespace builds
		// instances with the flag set, the plain one uses the single-argument constructor.
		// register has to run before that event fires for either namespace to exist.
		NeoForge.EVENT_BUS.addListener(RegisterMoLangQueriesEvent.class, event -> event.register(
				"fenvilia_mechanical_appendages", AppendageQueries.class,
				context -> new AppendageQueries(context, true),
				builder -> builder
						.setDescription("Read-only mechanical support poses for native model bones.")
						.add("spin", "Mechanical fan deployment blend.", argument("chain", "Chain index."))
						.add("spin_angle", "Integrated fan rotation in degrees.", argument("chain", "Chain index."))
						.add("precision", "Fine manipulator blend (mechanical only).", argument("chain", "Chain index."))
						.add("closed", "Task grip closure (mechanical only).", argument("chain", "Chain index."))
						.add("contact", "Planted claw contact blend; zero while swinging or released.", argument("chain", "Chain index."))
						.add("phase", "Jump windup compression, zero to one.",
								argument("clip", "Reserved index; compression is shared by all arms."))
						.add("grip", "IK blend for planted and swinging arms, fading after release.", argument("chain", "Chain index."))
						.add("stretch", "Longitudinal extension.", argument("chain", "Chain index."))
						.add("angle", "Model-space joint angles in degrees.", argument("chain", "Chain index."),
								argument("joint", "Joint index."), argument("axis", "Axis index."))));
		NeoForge.EVENT_BUS.addListener(RegisterMoLangQueriesEvent.class, event -> event.register(
				"fenvilia_appendages", AppendageQueries.class, AppendageQueries::new,
				builder -> builder
						.setDescription("Read-only server-validated appendage poses for native model bones.")
						.add("spin", "Mechanical fan deployment blend.", argument("chain", "Chain index."))
						.add("spin_angle", "Integrated fan rotation in degrees.", argument("chain", "Chain index."))
						.add("precision", "Fine manipulator blend (mechanical only).", argument("chain", "Chain index."))
						.add("closed", "Task grip closure (mechanical only).", argument("chain", "Chain index."))
						.add("contact", "Mechanical planted-contact blend; always zero in this biological namespace.", argument("chain", "Zero-based chain index."))
						.add("stretch", "Longitudinal mesh/segment extension, one without a link.", argument("chain", "Zero-based chain index."))
						.add("phase", "Ticks since this animation activated.", argument("clip", "Idle is zero; subsequent indices follow animation_abilities."))
						.add("grip", "Contact blend for one chain.", argument("chain", "Zero-based chain index."))
						.add("angle", "Fixed-length joint angle in degrees.", argument("chain", "Zero-based chain index.")
								, argument("joint", "Zero-based joint index.")
								, argument("axis", "X, Y or Z: 0, 1 or 2."))));
	}

	/**
	 * Hook signature shared by both readers; axis carries either a real axis from angle or the
	 * constant chosen by each other query, and implementations receive both kinds in the same
	 * parameter.
	 */
	@FunctionalInterface public interface Reader { float read(LivingEntity entity, int chain, int joint, int axis, float partialTick, EntityContext context); }
}
