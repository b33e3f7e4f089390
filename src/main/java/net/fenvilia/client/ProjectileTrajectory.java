/*
 * Builds per-frame trajectory previews for the local player's weapons and throwables and draws
 * them as laser polylines with small square impact markers. During render-state extraction,
 * extract resets the shared state, then extractThrows, extractBulletRicochets and the aimed
 * prediction store Line records under two render-data keys. submit later reads those keys and
 * draws each record through submitLine. Ricochet planners, cached renderers and decoded plans
 * persist across frames. The shown plans, assist flag and block label are rebuilt each frame and
 * read by the HUD layer and entity outline modifier that register installs.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.fenvilia.entity.ThrownItem;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ability.combat.ItemThrowAbility;
import net.fenvilia.power.ability.combat.PrecisionAbility;
import net.fenvilia.power.ability.combat.RicochetAssistAbility;
import net.fenvilia.power.ability.utility.ProjectileTrajectoryAbility;
import net.fenvilia.weapon.RicochetAssist;
import net.fenvilia.weapon.ThrowPhysics;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.client.renderer.LaserRenderer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/**
 * Renders projectile predictions with laser renderers. One laser renderer is cached per colour/width,
 * then reused every frame with updated points.
 */
public final class ProjectileTrajectory {
    /**
     * One drawable path: camera-relative points, an optional four-corner marker quad, its
     * renderer, an opaque ARGB marker colour and the tick passed to the renderer.
     */
    private record Line(List<Vec3> points, List<Vec3> marker, LaserRenderer renderer, int markerColor, int tick, LaserRenderer.Colors colors) {
        /**
         * Resolves the renderer's colours once, at extraction time, against the current local
         * player, so submit does no context lookups.
         */
        private Line(List<Vec3> points, List<Vec3> marker, LaserRenderer renderer, int markerColor, int tick) {
            this(points, marker, renderer, markerColor, tick, renderer.colors(DataContext.forEntity(Minecraft.getInstance().player)));
        }
    }
    /**
     * Holds the single aimed-weapon prediction, or null when none is shown this frame.
     */
    private static final ContextKey<Line> KEY = new ContextKey<>(Identifier.parse("fenvilia:trajectory"));
    /**
     * Holds every throw, assisted-plan and ricochet-suggestion line; extract resets it to an empty
     * list each frame.
     */
    private static final ContextKey<List<Line>> THROWS = new ContextKey<>(Identifier.parse("fenvilia:item_trajectories"));
    /**
     * Two planners keep separate state across frames: this one serves thrown items and the next
     * one serves held guns. Each is cleared when its preview is not shown.
     */
    private static final RicochetPlanner RICOCHETS = new RicochetPlanner();
    private static final RicochetPlanner BULLET_RICOCHETS = new RicochetPlanner();
    /**
     * Keyed by "colour:width", for example "#c68bff:0.025". Entries are only ever added.
     */
    private static final Map<String, LaserRenderer> RENDERERS = new HashMap<>();
    /**
     * Plans drawn this frame; targetColor and hud read them after extraction has filled them.
     */
    private static final List<RicochetAssist.Plan> SHOWN_PLANS = new ArrayList<>();
    /**
     * True once a shift-held ricochet assist preview was found this frame, even if its plan turned
     * out unusable.
     */
    private static boolean assisting;
    private static Component blockLabel;

    private ProjectileTrajectory() {
    }

    /** Copy of the current predicted block label, or null if there is none. */
    public static Component predictedBlockLabel() {
        // Returns a copy so callers cannot mutate the shared label.
        return blockLabel == null ? null : blockLabel.copy();
    }

    public static void extract(ExtractLevelRenderStateEvent event) {
        // Resets everything first, so any early return below leaves nothing from the previous
        // frame on screen.
        SHOWN_PLANS.clear();
        assisting = false;
        blockLabel = null;
        event.getRenderState().setRenderData(KEY, null);
        event.getRenderState().setRenderData(THROWS, List.of());
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player, the throw planner and decoded plans are dropped; the gun planner is
        // left as it is.
        if (player == null) { RICOCHETS.clear(); PLAN_CACHE.clear(); return; }
        List<AbilityInstance<ProjectileTrajectoryAbility>> instances = AbilityLookup.instances(player, ProjectileTrajectoryAbility.class).stream().filter(instance -> instance.isEnabled()).toList();
        Minecraft mc = Minecraft.getInstance();
        // When spectating another entity, nothing is predicted and both keys stay at their reset
        // values.
        if (mc.getCameraEntity() != player) return;
        float delta = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        // In first person, the camera's own vector and position are used so the line starts
        // exactly at the view.
        Vec3 direction = firstPerson ? new Vec3(event.getCamera().forwardVector().x(), event.getCamera().forwardVector().y(), event.getCamera().forwardVector().z()) : player.getViewVector(delta);
        Vec3 eye = firstPerson ? event.getCamera().position() : player.getEyePosition(delta);
        // Order matters: extractThrows overwrites THROWS, while extractBulletRicochets appends to
        // what is already there.
        extractThrows(event, player, direction);
        extractBulletRicochets(event, player);
        if (instances.isEmpty()) return;
        // Among the enabled abilities that yield ballistics for the held item, one with
        // showBlockName set wins, because true compares above false.
        Optional<AbilityInstance<ProjectileTrajectoryAbility>> selected = instances.stream()
                .filter(instance -> { var ability = instance.getAbility(); return WeaponService.ballistics(player, direction, ability.guns, ability.bows, ability.throwables).isPresent(); })
                .max(Comparator.comparing(instance -> instance.getAbility().showBlockName));
        if (selected.isEmpty()) return;
        var ability = selected.get().getAbility();
        Optional<WeaponService.Ballistics> settings = WeaponService.ballistics(player, direction, ability.guns, ability.bows, ability.throwables);
        if (settings.isEmpty()) return;
        // The start is lowered by 0.1 so the line does not begin in the viewer's eye.
        ProjectileTrajectoryAbility.Prediction prediction = ability.predict(player, settings.get(), eye.add(0.0, -0.1, 0.0));
        // A polyline needs at least two points.
        if (prediction.points().size() < 2) return;
        String color = prediction.entityHit() ? ability.hitColor : ability.color;
        LaserRenderer renderer = renderer(color, ability.width);
        Vec3 camera = event.getCamera().position();
        BlockHitResult hit = prediction.blockHit();
        // The block is read only when its chunk is loaded. Distance is rounded to whole metres, so
        // a hit 12.6 blocks away reads "| 13 m".
        if (ability.showBlockName && hit != null && player.level().hasChunkAt(hit.getBlockPos())) {
            var state = player.level().getBlockState(hit.getBlockPos());
            int distance = (int) Math.round(eye.distanceTo(hit.getLocation()));
            blockLabel = state.getBlock().getName().copy().append(" | " + distance + " m");
        }
        List<Vec3> marker = List.of();
        if (hit != null || prediction.entityHit()) {
            // With only an entity hit, the marker faces back along the view direction.
            Vec3 normal = hit == null ? direction.scale(-1.0) : Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i());
            marker = impactSquare(prediction.points().getLast(), normal, camera);
        }
        // Looking straight up or down makes this cross product zero, and normalize then yields a
        // zero vector, so no sideways shift is applied.
        Vec3 right = direction.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 origin = prediction.points().getFirst();
        // The fade length is the path length clamped to [0.001, 8]; the lower bound avoids
        // dividing by zero.
        double distance = Math.min(8.0, Math.max(0.001, prediction.points().getLast().distanceTo(origin)));
        // In first person, each point is pushed right by offset times a factor that falls linearly
        // to 0 at the fade length. With offset 0.2 and fade 8, a point 2 blocks out moves 0.2 ×
        // 0.75 = 0.15.
        List<Vec3> visualPoints = prediction.points().stream().map(point -> point.add(right.scale(firstPerson ? ability.offset * Math.max(0.0, 1.0 - point.distanceTo(origin) / distance) : 0.0)).subtract(camera)).toList();
        // Falls back to red when the colour string does not parse. OR-ing in 0xFF000000 forces
        // full alpha.
        int markerColor = TextColor.parseColor(ability.markerColor).result().map(TextColor::getValue).orElse(0xFF3030) | 0xFF000000;
        event.getRenderState().setRenderData(KEY, new Line(visualPoints, marker, renderer, markerColor, player.tickCount));
    }

    private static void extractBulletRicochets(ExtractLevelRenderStateEvent event, LivingEntity player) {
        var item = WeaponService.weapon(player.getMainHandItem()).orElse(null);
        // Each of these gates must pass, or the gun planner's state is dropped.
        if (item == null || !WeaponService.ricochetable(player.getMainHandItem()) || !WeaponService.isAiming(player) || !PrecisionAbility.ricochet(player)) {
            BULLET_RICOCHETS.clear(); return;
        }
        ThrowPhysics.Profile profile = new ThrowPhysics.Profile("ricochet", item.velocity(), item.gravity(), 0.0, 1.0, 4, item.lifetime(), 60, 0.0, 0.0, 0.0);
        // Copies the list extractThrows stored so the suggestions are added after the throw lines.
        var lines = new ArrayList<>(event.getRenderState().getRenderDataOrDefault(THROWS, List.<Line>of()));
        // Starts from the unsmoothed eye position lowered by 0.1, unlike the aimed prediction.
        for (var suggestion : BULLET_RICOCHETS.advanceGun(player, profile, player.getEyePosition().add(0.0, -0.1, 0.0))) {
            var base = throwLine(event, suggestion.path(), "#c060ff", 0.02f, player.tickCount);
            var aim = suggestion.aimPoint();
            // Reuses the path and renderer from throwLine, but replaces the marker with one on the
            // suggested aim face, coloured purple.
            lines.add(new Line(base.points, impactSquare(suggestion.aimPosition(), Vec3.atLowerCornerOf(aim.getDirection().getUnitVec3i()), event.getCamera().position()), base.renderer, 0xFFC060FF, player.tickCount));
        }
        event.getRenderState().setRenderData(THROWS, List.copyOf(lines));
    }

    private static void extractThrows(ExtractLevelRenderStateEvent event, LivingEntity player, Vec3 direction) {
        var lines = new ArrayList<Line>();
        boolean ricochet = false;
        var active = new ArrayList<ItemThrowAbility>();
        // The first pass keeps abilities that are available and whose linked preview ability is
        // enabled, so the ricochet step below can compare all of them.
        for (var instance : AbilityLookup.instances(player, ItemThrowAbility.class)) {
            var ability = instance.getAbility();
            if (!ability.available(player)) continue;
            var preview = AbilityReference.parse(ability.previewAbility).getInstance(player);
            if (preview != null && preview.isEnabled()) active.add(ability);
        }
        for (var ability : active) {
            AbilityInstance<?> preview = AbilityReference.parse(ability.previewAbility).getInstance(player);
            // The assisted view applies only while sneaking and only when the preview ability is a
            // ricochet assist.
            if (player.isShiftKeyDown() && preview != null && preview.getAbility() instanceof RicochetAssistAbility assist) {
                assisting = true;
                var id = ability.leftHand ? assist.leftPreview : assist.rightPreview;
                String encoded = PlayerAttachments.get(player, id.toString());
                var cached = PLAN_CACHE.get(id);
                // Decoding runs again only when the attachment string for this hand differs from
                // the cached one.
                if (cached == null || !cached.json.equals(encoded)) PLAN_CACHE.put(id, cached = new CachedPlan(encoded, RicochetAssist.Plan.decode(encoded)));
                var plan = cached.plan;
                // A usable plan replaces the normal prediction for this hand; otherwise the hand
                // falls through to a plain throw preview.
                if (plan != null && plan.usable(player, assist.angle, assist.range)) {
                    SHOWN_PLANS.add(plan);
                    var camera = event.getCamera().position();
                    var points = plan.points().stream().map(point -> point.subtract(camera)).toList();
                    // The marker lies on the face of the plan's first step.
                    var normal = Vec3.atLowerCornerOf(plan.steps().getFirst().face().getUnitVec3i());
                    lines.add(new Line(points, impactSquare(plan.aim(), normal, camera), renderer("#c68bff", 0.025f), 0xFFC060FF, player.tickCount));
                    continue;
                }
            }
            Vec3 origin = ThrownItem.origin(player, ability.leftHand, direction);
            var result = ThrowPhysics.predict(player, ability.profile, origin, direction.scale(ability.profile.speed()), 200.0);
            // The path turns green when it would hit an entity, and light blue otherwise.
            boolean hostile = !result.hits().isEmpty();
            lines.add(throwLine(event, result, hostile ? "#65ff65" : "#70dfff", 0.025f, player.tickCount));
            // Suggestions are computed once per frame, for the first ricochet-mode ability, and
            // only if no assisted plan has been found earlier in the loop.
            if (!assisting && !ricochet && ability.profile.mode().equals("ricochet")) {
                ricochet = true;
                var hands = new HashSet<Boolean>();
                // Collects which hands hold an ability with the same profile, so the planner can
                // cover both hands.
                for (var candidate : active) if (candidate.profile.equals(ability.profile)) hands.add(candidate.leftHand);
                for (var suggestion : RICOCHETS.advance(player, ability.profile, hands)) {
                    var base = throwLine(event, suggestion.path(), "#c68bff", 0.012f, player.tickCount);
                    var aim = suggestion.aimPoint();
                    lines.add(new Line(base.points, impactSquare(aim.getLocation(), Vec3.atLowerCornerOf(aim.getDirection().getUnitVec3i()), event.getCamera().position()), base.renderer, 0xFFC060FF, player.tickCount));
                }
            }
        }
        // Drops stale suggestions when no ricochet-mode ability was processed this frame.
        if (!ricochet) RICOCHETS.clear();
        event.getRenderState().setRenderData(THROWS, List.copyOf(lines));
    }

    public static void register(IEventBus bus) {
        // The HUD layer draws above all other layers.
        bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:ricochet_target"), (gui, delta) -> hud(gui)));
        bus.addListener((RegisterRenderStateModifiersEvent event) -> event.registerEntityModifier(new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {}, (entity, state) -> {
            int color = targetColor(entity);
            // A result of 0 means no target, and the entity's existing outline colour is left
            // unchanged.
            if (color != 0) state.outlineColor = color;
        }));
    }

    private static int targetColor(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        // Outlines show only while the assisted preview is active, the player is sneaking, and the
        // GUI is visible.
        if (!assisting || mc.player == null || !mc.player.isShiftKeyDown() || mc.options.hideGui) return 0;
        int color = 0;
        for (var plan : SHOWN_PLANS) if (entity.getUUID().equals(plan.target())) {
            // A left-hand target is green and a right-hand target is cyan; a second plan on the
            // same entity turns it yellow.
            int next = plan.left() ? 0xFF64FF82 : 0xFF55DFFF;
            color = color == 0 ? next : 0xFFFFE066;
        }
        return color;
    }

    private static void hud(GuiGraphicsExtractor gui) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        // Places the text above the hotbar rows, 3 pixels higher without armour, and never closer
        // than 8 pixels to the top.
        int y = Math.max(8, mc.getWindow().getGuiScaledHeight() - Math.max(49, mc.gui.leftHeight) - (mc.player.getArmorValue() > 0 ? 3 : 13));
        if (blockLabel != null) {
            int x = (mc.getWindow().getGuiScaledWidth() - mc.font.width(blockLabel)) / 2;
            // The box pads the text by 4 pixels on each side and spans its 11-pixel height plus 3
            // above.
            gui.fill(x - 4, y - 3, x + mc.font.width(blockLabel) + 4, y + 11, 0xB0000000);
            gui.text(mc.font, blockLabel, x, y, 0xFFE4F6FF);
            y += 16;
        }
        if (!assisting || !mc.player.isShiftKeyDown()) return;
        if (SHOWN_PLANS.isEmpty()) {
            // While sneaking with assist active, this message shows when no plan was usable.
            var text = Component.literal("Ricochet: No assisted target");
            gui.text(mc.font, text, (mc.getWindow().getGuiScaledWidth() - mc.font.width(text)) / 2, y, 0xFFBBBBBB);
        }
        for (var plan : SHOWN_PLANS) {
            var target = plan.entity(mc.player);
            // Skips plans whose target entity cannot be resolved.
            if (target == null) continue;
            // For example, "L: <name> | 1 bounce" or "R: <name> | 3 bounces". The text uses the
            // same colour as the target's outline.
            var text = Component.literal(plan.left() ? "L: " : "R: ").append(target.getDisplayName()).append(" | " + plan.steps().size() + " bounce" + (plan.steps().size() == 1 ? "" : "s"));
            gui.text(mc.font, text, (mc.getWindow().getGuiScaledWidth() - mc.font.width(text)) / 2, y, targetColor(target));
            y += 12;
        }
    }

    public static void submit(SubmitCustomGeometryEvent event) {
        // Either key may be absent, so each is null-checked.
        Line line = event.getLevelRenderState().getRenderData(KEY);
        if (line != null) submitLine(event, line);
        var lines = event.getLevelRenderState().getRenderData(THROWS);
        if (lines != null) for (Line item : lines) submitLine(event, item);
    }

    private static Line throwLine(ExtractLevelRenderStateEvent event, ThrowPhysics.Prediction preview, String color, float width, int tick) {
        Vec3 camera = event.getCamera().position();
        List<Vec3> points = preview.points().stream().map(point -> point.subtract(camera)).toList();
        List<Vec3> marker = List.of();
        // A bounce hit takes priority for the marker. Otherwise the block hit is used at the
        // path's end.
        boolean hit = !preview.bounceHits().isEmpty();
        if (preview.blockHit() != null || !preview.hits().isEmpty() || hit) {
            var target = hit ? preview.bounceHits().getFirst() : preview.blockHit();
            Vec3 point = hit ? target.getLocation() : preview.points().getLast();
            // With only entity hits there is no face, so the marker is turned toward the camera.
            Vec3 normal = target == null ? camera.subtract(point).normalize() : Vec3.atLowerCornerOf(target.getDirection().getUnitVec3i());
            marker = impactSquare(point, normal, camera);
        }
        // Markers on throw lines are always red; callers that want purple build a new Line from
        // this one.
        return new Line(points, marker, renderer(color, width), 0xFFFF3030, tick);
    }

    /** Builds a small square quad lying on the surface with the given normal, relative to the camera. */
    static List<Vec3> impactSquare(Vec3 impact, Vec3 normal, Vec3 camera) {
        // The helper axis must not be parallel to the normal, or the cross product would vanish,
        // so x is used for mostly vertical normals.
        Vec3 axis = Math.abs(normal.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        // u and v are perpendicular tangents of length 0.15, giving a 0.3-block square.
        Vec3 u = normal.cross(axis).normalize().scale(0.15), v = normal.cross(u).normalize().scale(0.15);
        // The 0.008 lift along the normal keeps the quad from z-fighting with the surface.
        Vec3 center = impact.add(normal.scale(0.008)).subtract(camera);
        // Corners run around the perimeter, as a single quad expects.
        return List.of(center.subtract(u).subtract(v), center.add(u).subtract(v), center.add(u).add(v), center.subtract(u).add(v));
    }

    private static void submitLine(SubmitCustomGeometryEvent event, Line line) {
        line.renderer.renderPolyline(event.getPoseStack(), event.getSubmitNodeCollector(), line.colors, line.points, line.tick, 0f, 1f);
        // Each marker's four points become one quad, all in the marker colour.
        if (!line.marker.isEmpty()) event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), RenderTypes.debugQuads(), (pose, consumer) -> line.marker.forEach(point -> consumer.addVertex(pose, point.toVector3f()).setColor(line.markerColor)));
    }

    /** Translucent core and glow laser renderers, cached per colour and width. */
    private static LaserRenderer renderer(String color, float width) {
        return RENDERERS.computeIfAbsent(color + ":" + width, key -> {
            var json = new JsonObject();
            json.addProperty("size", width);
            var mesh = new JsonObject();
            mesh.addProperty("color", color);
            mesh.addProperty("opacity", 0.9);
            mesh.addProperty("blending_mode", "translucent");
            // The glow is the core mesh at 0.15 opacity instead of 0.9.
            var glow = mesh.deepCopy();
            glow.addProperty("opacity", 0.15);
            json.add("core", mesh);
            json.add("glow", glow);
            // getOrThrow throws if the codec rejects the JSON, for example when the colour string
            // is invalid.
            return LaserRenderer.codec(0).parse(JsonOps.INSTANCE, json).getOrThrow();
        });
    }

    /**
     * Pairs the raw attachment string with its decoded plan so equality on the string detects
     * changes.
     */
    private record CachedPlan(String json, RicochetAssist.Plan plan) {}
    /**
     * One entry per preview attachment id; it is cleared when there is no local player.
     */
    private static final Map<Identifier, CachedPlan> PLAN_CACHE = new HashMap<>();
}
