/*
 * Loads JSON files from palladium/entity_model_profiles, each holding a list of clips, and applies
 * them to living-entity models at render time. Once per entity per tick, select picks the first
 * clip in each file whose requirements pass, and the render-state modifier set up in register
 * stores the result under KEY. animate runs the chosen clips' animation overrides, and
 * renderAdditional draws extra copies of model parts; both resolve parts through bind, which
 * caches per model and clip. A resource reload replaces the profiles and clears both caches, all
 * of it held by the singleton INSTANCE.
 */
package net.fenvilia.client.render;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.threetag.palladium.client.animation.ModelAnimationDefinition;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;

public final class EntityModelProfiles extends SimpleJsonResourceReloadListener<List<EntityModelProfiles.Clip>> {
	public static final Identifier ID = Identifier.parse("fenvilia:entity_model_profiles");
	private static final ContextKey<Pose> KEY = new ContextKey<>(ID);
	private static final EntityModelProfiles INSTANCE = new EntityModelProfiles();
	/**
	 * One extra limb: a copy of the child part source under the part at path parent, moved along
	 * axis by fraction of the way toward its sibling between. The axis codec accepts only "x", "y"
	 * or "z", and fraction must lie in 0–1.
	 */
	public record Limb(String parent, String source, String between, String axis, float fraction, float phase, boolean walking) {
		static final Codec<Limb> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.optionalFieldOf("parent", "").forGetter(Limb::parent),
				Codec.STRING.fieldOf("source").forGetter(Limb::source),
				Codec.STRING.fieldOf("between").forGetter(Limb::between),
				Codec.stringResolver(s -> s, s -> List.of("x", "y", "z").contains(s) ? s : null).optionalFieldOf("axis", "z").forGetter(Limb::axis),
				Codec.floatRange(0, 1).optionalFieldOf("fraction", .5F).forGetter(Limb::fraction),
				Codec.FLOAT.optionalFieldOf("phase", 0F).forGetter(Limb::phase),
				Codec.BOOL.optionalFieldOf("walking", true).forGetter(Limb::walking)).apply(i, Limb::new));
	}
	/**
	 * One candidate pose. requirements decide whether it is selected, required_parts decide
	 * whether it applies to a given model, and growth stretches its extra limbs vertically.
	 */
	public record Clip(List<Condition> requirements, List<String> requiredParts, Optional<ModelAnimationDefinition> animation,
			List<Limb> limbs, FloatValueHolder growth) {
		static final Codec<Clip> CODEC = RecordCodecBuilder.create(i -> i.group(
				Condition.CODEC.listOf().fieldOf("requirements").forGetter(Clip::requirements),
				Codec.STRING.listOf().optionalFieldOf("required_parts", List.of()).forGetter(Clip::requiredParts),
				ModelAnimationDefinition.CODEC.optionalFieldOf("overrides").forGetter(Clip::animation),
				Limb.CODEC.listOf().optionalFieldOf("extra_limbs", List.of()).forGetter(Clip::limbs),
				FloatValueHolder.CODEC.optionalFieldOf("growth", new FloatValueHolder(1.0F)).forGetter(Clip::growth)).apply(i, Clip::new));
	}
	/**
	 * Cached result of select for one entity, valid only while tick equals the entity's tickCount.
	 */
	private record Selection(int tick, List<Clip> clips) {}
	private record Pose(DataContext context, List<Clip> clips, float partial) {}
	private record LimbBinding(List<ModelPart> parents, ModelPart source, ModelPart between) {}
	/**
	 * matches is false when a required part is missing. limbs stays index-aligned with the clip's
	 * limbs and holds an empty entry for each limb that did not resolve.
	 */
	private record Binding(boolean matches, List<Optional<LimbBinding>> limbs) {}

	/**
	 * Sorted by file id in apply, so selection walks the files in a stable order.
	 */
	private Map<Identifier, List<Clip>> profiles = Map.of();
	private final Map<LivingEntity, Selection> selections = new WeakHashMap<>();
	/**
	 * Outer keys are weak per model; the inner map compares clips by identity.
	 */
	private final Map<Model<?>, Map<Clip, Binding>> bindings = new WeakHashMap<>();
	private EntityModelProfiles() {
		super(Clip.CODEC.listOf(), FileToIdConverter.json("palladium/entity_model_profiles"));
	}

	@Override
	protected void apply(Map<Identifier, List<Clip>> objects, ResourceManager resources, ProfilerFiller profiler) {
		profiles = Collections.unmodifiableMap(new TreeMap<>(objects));
		// Cached selections and bindings point at the old clips, so they are dropped together with
		// them.
		selections.clear();
		bindings.clear();
	}

	/**
	 * Several render passes in one tick reuse the same clip list, and a cached empty list returns
	 * null early without building a data context. At most one clip is taken per file, because
	 * break leaves the inner loop at the first clip that passes.
	 */
	private Pose select(LivingEntity entity, float partial) {
		Selection selected = selections.get(entity);
		if (selected != null && selected.tick == entity.tickCount && selected.clips.isEmpty()) return null;
		DataContext context = DataContext.forEntity(entity);
		if (selected == null || selected.tick != entity.tickCount) {
			ArrayList<Clip> clips = new ArrayList<>();
			for (List<Clip> group : this.profiles.values()) for (Clip clip : group)
				if (Condition.checkConditions(clip.requirements, context)) {
					clips.add(clip);
					break;
				}
			selected = new Selection(entity.tickCount, List.copyOf(clips));
			this.selections.put(entity, selected);
		}
		return selected.clips.isEmpty() ? null : new Pose(context, selected.clips, partial);
	}

	public static void register(IEventBus bus) {
		bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(ID, INSTANCE));
		// The modifier runs for every entity renderer. Non-living entities are skipped, and a null
		// pose is stored when nothing matched, which animate and renderAdditional treat as nothing
		// to do.
		bus.addListener((RegisterRenderStateModifiersEvent event) -> event.registerEntityModifier(
				new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {},
				(entity, state) -> {
					if (state instanceof LivingEntityRenderState && entity instanceof LivingEntity living)
						state.setRenderData(KEY, INSTANCE.select(living, state.partialTick));
				}));
	}

	/**
	 * Resolves a dot-separated path to the chain of parts from root, root first: "body.arm" gives
	 * [root, body, arm]. A blank path or "root" gives [root] alone, and any missing segment gives
	 * an empty list.
	 */
	private static List<ModelPart> path(ModelPart root, String path) {
		ArrayList<ModelPart> result = new ArrayList<>();
		result.add(root);
		if (path.isBlank() || path.equals("root")) return List.copyOf(result);
		ModelPart part = root;
		for (String name : path.split("\\.")) {
			if (!part.hasChild(name)) return List.of();
			part = part.getChild(name);
			result.add(part);
		}
		return List.copyOf(result);
	}
	/**
	 * Computed once per model and clip. The chain of parents is kept so that rendering can reapply
	 * every ancestor's transform before drawing the copy.
	 */
	private Binding bind(Model<?> model, Clip clip) {
		return this.bindings.computeIfAbsent(model, ignored -> new IdentityHashMap<>()).computeIfAbsent(clip, c -> {
			for (String name : c.requiredParts)
				if (path(model.root(), name).isEmpty()) return new Binding(false, List.of());
			ArrayList<Optional<LimbBinding>> limbs = new ArrayList<>();
			for (Limb limb : c.limbs) {
				List<ModelPart> parents = path(model.root(), limb.parent);
				ModelPart parent = parents.isEmpty() ? null : parents.getLast();
				limbs.add(parent == null || !parent.hasChild(limb.source) || !parent.hasChild(limb.between)
						? Optional.empty() : Optional.of(new LimbBinding(parents, parent.getChild(limb.source), parent.getChild(limb.between))));
			}
			return new Binding(true, List.copyOf(limbs));
		});
	}
	public static void animate(Model<?> model, Object state) {
		if (!(state instanceof LivingEntityRenderState living)) return;
		Pose pose = living.getRenderData(KEY);
		if (pose == null) return;
		for (Clip clip : pose.clips) if (INSTANCE.bind(model, clip).matches)
			clip.animation.ifPresent(animation -> animation.animate(model, pose.context, pose.partial));
	}
	/**
	 * Draws each resolved extra limb of the selected clips and returns how many were drawn. It
	 * skips clips that have no limbs, do not match this model, or have growth at or below 0, and
	 * it skips source parts that are invisible or empty.
	 */
	public static int renderAdditional(Model<?> model, Object state, PoseStack poses, VertexConsumer vertices, int light, int overlay, int color) {
		if (!(state instanceof LivingEntityRenderState living)) return 0;
		Pose pose = living.getRenderData(KEY);
		if (pose == null) return 0;
		int rendered = 0;
		for (Clip clip : pose.clips) {
			if (clip.limbs.isEmpty()) continue;
			Binding binding = INSTANCE.bind(model, clip);
			if (!binding.matches) continue;
			float growth = Math.clamp(clip.growth.get(pose.context), 0.0F, 1.0F);
			if (growth <= 0) continue;
			for (int i = 0; i < clip.limbs.size(); i++) {
				Optional<LimbBinding> found = binding.limbs.get(i);
				if (found.isEmpty()) continue;
				LimbBinding b = found.get();
				Limb limb = clip.limbs.get(i);
				ModelPart part = b.source;
				if (!part.visible || part.isEmpty()) continue;
				PartPose saved = part.storePose(), initial = part.getInitialPose();
				poses.pushPose();
				try {
					// The copy is drawn outside the model's own render, so the transforms of root
					// and each ancestor have to be applied here first.
					for (ModelPart parent : b.parents) parent.translateAndRotate(poses);
					// Moves the copy fraction of the way from the source toward between on one
					// axis; with source z 0, between z 4 and fraction 0.5, the copy sits at z 2.
					switch (limb.axis) {
						case "x" -> part.x = saved.x() + (b.between.x - saved.x()) * limb.fraction;
						case "y" -> part.y = saved.y() + (b.between.y - saved.y()) * limb.fraction;
						default -> part.z = saved.z() + (b.between.z - saved.z()) * limb.fraction;
					}
					// The swing applies only while the entity is walking and the saved pose's y
					// and z still equal the initial pose, meaning nothing has already moved the
					// part along those axes. phase offsets the swing so copies can alternate.
					if (limb.walking && living.walkAnimationSpeed > 1.0E-4F
							&& Math.abs(saved.y() - initial.y()) < 1.0E-4F
							&& Math.abs(saved.z() - initial.z()) < 1.0E-4F) {
						part.xRot = (float) Math.cos(living.walkAnimationPos * 0.6662F + limb.phase) * 1.4F * living.walkAnimationSpeed;
					}
					// Growth was clamped to 0–1 above, so this can only shorten the copy.
					part.yScale *= growth;
					part.render(poses, vertices, light, overlay, color);
					rendered++;
				} finally {
					part.loadPose(saved);
					poses.popPose();
				}
			}
		}
		return rendered;
	}
}
