/*
 * Each frame this builds a list of electric beam segments for the local player and for other
 * living entities flagged by a render-state modifier, then draws that list. The modifier adds
 * entities with live electrical data to a weakly keyed map. The level-extract handler fills a
 * fresh ray list, starting with the local player and then the remaining flagged entities, and
 * prunes entities whose effects have all ended. The list is stored in the level render state under
 * a context key. The custom-geometry handler reads that list back and submits each ray, so
 * extraction must run before submission in the same frame. Ray endpoints are stored relative to
 * the camera. Several producers stop adding at 64 rays.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.electrokinesis.ElectricalDischarge;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.fenvilia.power.electrokinesis.ElectricalFlightType;
import net.fenvilia.power.electrokinesis.ElectricalTraversal;
import net.fenvilia.power.electrokinesis.PureEnergy;
import net.threetag.palladium.client.beam.Beam;
import net.threetag.palladium.client.beam.BeamConfiguration;
import net.threetag.palladium.client.beam.BeamManager;
import net.threetag.palladium.entity.flight.DefaultFlightType;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class ElectricalVisuals {
    /**
     * Beam configuration whose two beams give the upper-arm origin for each hand in flight();
     * flight arcs are skipped unless it defines exactly two beams.
     */
    private static final Identifier FLIGHT_AXIS = Identifier.parse("fenvilia:special_power/electrokinesis/flight_axis");

    /**
     * One beam segment captured during extraction, with endpoints relative to the camera. Tick
     * offsets the beam's animation so parallel rays do not move in step. Growth and width are the
     * 0..1 extension and thickness factors passed to the beam, and size is its model scale.
     */
    private record Ray(
            Beam beam,
            DataContext context,
            Vec3 from,
            Vec3 to,
            int tick,
            float partial,
            float growth,
            float width,
            Vec2 size
    ) {
        /**
         * Shorthand for a fully grown, full-width ray.
         */
        Ray(Beam beam, DataContext context, Vec3 from, Vec3 to, int tick, float partial) {
            this(beam, context, from, to, tick, partial, 1f, 1f);
        }

        /**
         * Uses MODEL_SCALE as the size; only flight() passes a different size through the
         * canonical constructor.
         */
        Ray(Beam beam, DataContext context, Vec3 from, Vec3 to, int tick, float partial, float growth, float width) {
            this(beam, context, from, to, tick, partial, growth, width, MODEL_SCALE);
        }
    }

    /**
     * Default size (1, 1) for rays that do not pulse.
     */
    private static final Vec2 MODEL_SCALE = new Vec2(1f, 1f);
    /**
     * Carries the frozen ray list from extract() to submit() through the level render state.
     */
    private static final ContextKey<List<Ray>> KEY =
            new ContextKey<>(Identifier.parse("fenvilia:electrical_connections"));
    // Entities other than the local player whose electrical effects should be drawn this frame.
    private static final Map<LivingEntity, Boolean> VISIBLE = new WeakHashMap<>();

    /**
     * The bus passed in receives only the render-state modifier registration; extract and submit
     * are registered on the NeoForge game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderStateModifiersEvent e) -> e.registerEntityModifier(
                new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {
                },
                (entity, state) -> {
                    // Flags a living entity when any electrical effect is live: a non-empty area
                    // or chain list, a non-zero flow or arc mode, discharge or overcharge on,
                    // electrical flight, a visible pure-energy phase, or an impact whose end tick
                    // is still ahead. Attachments are checked with hasData first, because entities
                    // without them are also passed here.
                    if (entity instanceof LivingEntity p
                            && ((p.hasData(ElectricalEnergy.AREA_FX) && !p.getData(ElectricalEnergy.AREA_FX).isEmpty())
                            || (p.hasData(ElectricalEnergy.FLOW) && p.getData(ElectricalEnergy.FLOW).mode() != 0)
                            || (p.hasData(ElectricalEnergy.ARC) && p.getData(ElectricalEnergy.ARC).mode() != 0)
                            || (p.hasData(ElectricalEnergy.DISCHARGE_ACTIVE) && p.getData(ElectricalEnergy.DISCHARGE_ACTIVE))
                            || (p.hasData(ElectricalEnergy.OVERCHARGED) && p.getData(ElectricalEnergy.OVERCHARGED))
                            || (p.hasData(ElectricalEnergy.CHAIN_FX) && !p.getData(ElectricalEnergy.CHAIN_FX).isEmpty())
                            || ElectricalFlightType.active(p)
                            || PureEnergyLayer.phase(p, 0f) > 0.001f
                            || (p.hasData(ElectricalEnergy.IMPACT_FX)
                            && p.getData(ElectricalEnergy.IMPACT_FX).stream().anyMatch(f -> f.until() > p.level().getGameTime())))) {
                        // Entities are only added here; extract() removes the ones whose effects
                        // have ended.
                        VISIBLE.put(p, Boolean.TRUE);
                    }
                }));
        NeoForge.EVENT_BUS.addListener(ElectricalVisuals::extract);
        NeoForge.EVENT_BUS.addListener(ElectricalVisuals::submit);
    }

    /**
     * Skips entities that are dead, in another level, or farther than 128 blocks from the camera
     * (128 squared is 16384). The producers then run in a fixed order, so the early ones fill the
     * list first when the cap is reached.
     */
    private static void actor(List<Ray> rays, LivingEntity e, Vec3 camera, long now, float partial) {
        var mc = Minecraft.getInstance();
        if (!e.isAlive() || e.level() != mc.level || e.distanceToSqr(camera) > 16_384.0) return;
        area(rays, e, camera, now, partial);
        impacts(rays, e, camera, now, partial);
        chain(rays, e, camera, now, partial);
        flight(rays, e, camera, partial);
        // The aura sparks appear only while discharge or overcharge is on.
        if (e.getData(ElectricalEnergy.DISCHARGE_ACTIVE) || e.getData(ElectricalEnergy.OVERCHARGED))
            aura(rays, e, camera, partial);
        discharge(rays, e, camera, now, partial);

        // A missing attachment falls back to EMPTY, so mode 0 means off. A negative mode reverses
        // the ray so it runs from the target back to the entity.
        var flow = e.hasData(ElectricalEnergy.FLOW) ? e.getData(ElectricalEnergy.FLOW) : ElectricalEnergy.Flow.EMPTY;
        var arc = e.hasData(ElectricalEnergy.ARC) ? e.getData(ElectricalEnergy.ARC) : ElectricalEnergy.Flow.EMPTY;
        // Returns before the beam lookup when neither link is both on and unexpired.
        if ((flow.mode() == 0 || flow.until() < now) && (arc.mode() == 0 || arc.until() < now)) return;
        var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:shock/electrokinesis"));
        if (beam == null) return;
        var context = DataContext.forEntity(e);
        for (var one : List.of(flow, arc)) {
            if (one.mode() == 0 || one.until() < now) continue;
            // The flow link starts at the hand; the arc link starts 0.35 below the eyes.
            boolean hand = one == flow;
            // Flow is drawn only once transfer_aim is fully raised. For the local player with a
            // positive mode, flow is also hidden when stored energy is 0; other entities skip this
            // check.
            if (hand && (!handReady(e, partial)
                    || one.mode() > 0 && e == mc.player && ElectricalEnergy.stored(e) == 0))
                continue;
            for (var b : beam.beams()) {
                // Hand origins come from the beam configuration and need a client player.
                // Non-player entities, and every arc link, use the point below the eyes.
                var from = hand && e instanceof AbstractClientPlayer player
                        ? b.getOriginPosition(player, partial)
                        : e.getEyePosition(partial).add(0, -0.35, 0);
                var to = one.target();
                if (one.mode() < 0) {
                    var swap = from;
                    from = to;
                    to = swap;
                }
                // Each beam layer of the shock configuration adds its own ray between the same two
                // points.
                rays.add(new Ray(b, context, from.subtract(camera), to.subtract(camera), e.tickCount, partial));
            }
        }
    }

    /**
     * Draws one arc per area-effect entry between a point on the entity's body and the entry's
     * target. The direction follows the sign of the mode, as with flow.
     */
    private static void area(List<Ray> rays, LivingEntity e, Vec3 camera, long now, float partial) {
        var fx = e.getData(ElectricalEnergy.AREA_FX);
        if (fx.isEmpty()) return;
        var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:shock/electrokinesis"));
        if (beam == null) return;
        var context = DataContext.forEntity(e);
        int n = 0;
        for (var one : fx) {
            // Checked before each entry and each layer, so this producer stops as soon as the
            // shared list reaches 64.
            if (rays.size() >= 64) return;
            // For the local player with a positive mode, entries are hidden while stored energy is
            // 0.
            if (one.until() < now || one.mode() > 0 && e == Minecraft.getInstance().player && ElectricalEnergy.stored(e) == 0)
                continue;
            // n counts only the drawn entries. Each one gets a body point 0.2 from the center,
            // stepping 2.4 radians around it. Its height cycles through 0.35, 0.5 and 0.65 of the
            // bounding-box height for n % 3 = 0, 1 and 2.
            var body = e.getPosition(partial)
                    .add(Math.sin(n * 2.4) * 0.2, e.getBbHeight() * (0.35 + 0.3 * (n % 3) / 2.0), Math.cos(n * 2.4) * 0.2);
            var a = one.mode() < 0 ? one.target() : body;
            var b = one.mode() < 0 ? body : one.target();
            for (var arc : beam.beams()) {
                if (rays.size() >= 64) return;
                // Adding n * 47 to the tick offsets the animation of each arc.
                rays.add(new Ray(arc, context, a.subtract(camera), b.subtract(camera), e.tickCount + n * 47, partial));
            }
            n++;
        }
    }

    /**
     * Draws a six-branch burst around each impact point during the ten ticks before the effect's
     * end tick, meaning now < until <= now + 10, and within 128 blocks of the camera.
     */
    private static void impacts(List<Ray> rays, LivingEntity e, Vec3 camera, long now, float partial) {
        var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:special_power/electrokinesis/impact"));
        if (beam == null) return;
        var context = DataContext.forEntity(e);
        for (var fx : e.getData(ElectricalEnergy.IMPACT_FX)) {
            if (fx.until() <= now || fx.until() > now + 10 || fx.target().distanceToSqr(camera) >= 16_384)
                continue;
            // The seed depends only on the effect and the entity id, so the branch directions stay
            // the same from frame to frame for the life of the burst.
            var random = new Random(fx.until() * 7_919L + e.getId());
            // Age runs from 0 to 10 as the end tick nears. With until = now + 10 and partial 0,
            // age is 0, grow is 0.5 and fade is 1. At age 1 grow is full. Fade stays at 1 until
            // age 2 and reaches 0 at age 10.
            float age = 10L - (fx.until() - now) + partial;
            float fade = Math.clamp((10f - age) / 8f, 0f, 1f),
                    grow = Math.clamp((age + 1f) / 2f, 0f, 1f);
            for (int branch = 0; branch < 6; branch++) {
                if (rays.size() >= 64) return;
                var direction = new Vec3(random.nextDouble() * 2 - 1, random.nextDouble() * 2 - 1,
                        random.nextDouble() * 2 - 1).normalize();
                // Each branch reaches 0.55 to 1.2 blocks from the impact point in a random
                // direction.
                var end = fx.target().add(direction.scale(0.55 + random.nextDouble() * 0.65));
                for (var impact : beam.beams())
                    rays.add(new Ray(impact, context, fx.target().subtract(camera), end.subtract(camera),
                            e.tickCount + branch * 41, partial, grow, fade));
            }
        }
    }

    /**
     * Draws rays from the discharge origin to the eyes of each listed target. Targets are resolved
     * by id in the entity's level; missing, non-living or dead ones are skipped. No check against
     * the 64 cap is made here.
     */
    private static void discharge(List<Ray> rays, LivingEntity e, Vec3 camera, long now, float partial) {
        if (!e.hasData(ElectricalEnergy.DISCHARGE_ACTIVE) || !e.getData(ElectricalEnergy.DISCHARGE_ACTIVE)) return;
        var fx = e.getData(ElectricalEnergy.DISCHARGE_FX);
        if (fx.until() < now || fx.targets().isEmpty()) return;
        var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:special_power/electrokinesis/discharge"));
        if (beam == null) return;
        var context = DataContext.forEntity(e);
        var origin = ElectricalDischarge.origin(e, partial);
        for (int id : fx.targets()) {
            if (!(e.level().getEntity(id) instanceof LivingEntity target) || !target.isAlive()) continue;
            for (var one : beam.beams()) rays.add(new Ray(one, context, origin.subtract(camera),
                    target.getEyePosition(partial).subtract(camera), e.tickCount, partial));
        }
    }

    /**
     * Draws each stored chain link between its recorded endpoints while its end tick is still
     * after now.
     */
    private static void chain(List<Ray> rays, LivingEntity e, Vec3 camera, long now, float partial) {
        if (!e.hasData(ElectricalEnergy.CHAIN_FX) || e.getData(ElectricalEnergy.CHAIN_FX).isEmpty()) return;
        var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:special_power/electrokinesis/discharge"));
        if (beam == null) return;
        var context = DataContext.forEntity(e);
        for (var arc : e.getData(ElectricalEnergy.CHAIN_FX)) if (arc.until() > now)
            for (var one : beam.beams()) rays.add(new Ray(one, context, arc.from().subtract(camera),
                    arc.to().subtract(camera), e.tickCount, partial));
    }

    /**
     * Returns true whenever the pure-energy form is showing, which makes flight() skip the normal
     * flight arcs even if no trail is drawn. It returns false only when the phase is at most 0.001
     * or the layer is hidden.
     */
    private static boolean pureTrail(
            List<Ray> rays,
            LivingEntity e,
            Vec3 camera,
            float partial
    ) {
        float phase = PureEnergyLayer.phase(e, partial);
        if (phase <= 0.001f || !PureEnergyLayer.visible(e)) return false;
        // While the hit morph is active, the scatter burst replaces the trail.
        if (PureEnergyLayer.hitMorph(e, partial)) {
            hitScatter(rays, e, camera, partial, phase);
            return true;
        }
        float trail = PureEnergyLayer.trailAmount(e, partial);
        if (trail <= 0.001f) return true;
        boolean hosted = ElectricalTraversal.inside(e);
        var travel = e.getData(ElectricalEnergy.TRAVEL);
        // The ground trail beam is chosen while inside a traversal host whose travel has ended or
        // whose path is under about 1.8 blocks (3.3 squared).
        boolean grounded = hosted && (travel.end() <= e.level().getGameTime()
                || travel.from().distanceToSqr(travel.to()) < 3.3);
        var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:special_power/electrokinesis/"
                + (grounded ? "pure_ground_trail" : "pure_trail")));
        if (beam == null) return true;
        // Resting differs from the grounded test: the travel must have ended strictly before the
        // current tick. In that case the trail points are replaced by one fixed segment 0.7 blocks
        // straight behind the facing direction on the horizontal plane.
        boolean resting = ElectricalTraversal.inside(e)
                && e.getData(ElectricalEnergy.TRAVEL).end() < e.level().getGameTime();
        // The third argument is 1.0 when resting. Otherwise it is trail scaled by 1.8 in reaction
        // form without compact, or by 5.0.
        var trailPoints = PureEnergyLayer.trailPositions(e, partial,
                resting ? 1.0
                        : (PureEnergy.reaction(e) && !PureEnergy.compact(e) ? 1.8 : 5.0) * trail);
        if (resting) {
            var start = e.getPosition(partial);
            var look = e.getLookAngle();
            var flat = new Vec3(-look.x, 0, -look.z);
            // Looking almost straight up or down leaves no usable horizontal direction, so -Z is
            // used.
            if (flat.lengthSqr() < 0.01) flat = new Vec3(0, 0, -1);
            trailPoints = List.of(start, start.add(flat.normalize().scale(0.7)));
        }
        var context = DataContext.forEntity(e);
        // The trail sits 0.02 above the feet inside a host and 0.9 in reaction form. Otherwise it
        // drops as trail grows: trail 1 gives 0.15 and trail 0.4 gives 0.6.
        float baseHeight = hosted ? 0.02f
                : PureEnergy.reaction(e) && !PureEnergy.compact(e) ? 0.90f : 0.90f - 0.75f * trail;
        int lane = 0;
        // Each beam layer is one lane. The lanes are 120 degrees apart and twist around each
        // segment with a 0.11 radius, turning over time and along the trail.
        for (var b : beam.beams()) {
            for (int j = 1; j < trailPoints.size(); j++) {
                var from = trailPoints.get(j - 1).add(0, baseHeight, 0);
                var to = trailPoints.get(j).add(0, baseHeight, 0);
                var direction = to.subtract(from).normalize();
                // The side vector is horizontal because it is crossed with the Y axis. A
                // near-vertical segment would give a zero vector, so X is used instead.
                var side = direction.cross(new Vec3(0, 1, 0));
                if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
                side = side.normalize();
                var up = direction.cross(side).normalize();
                double angle = lane * Math.PI * 2 / 3 + e.tickCount * 0.18 + j * 0.8;
                // Inside a host the up component is dropped, so the offset stays flat on the
                // ground.
                var offset = side.scale(Math.sin(angle) * 0.11)
                        .add(up.scale(hosted ? 0.0 : Math.cos(angle) * 0.11));
                // The first point is left unoffset, so all lanes meet at the head of the trail.
                if (j > 1) from = from.add(offset);
                to = to.add(offset);
                // Width tapers along the trail. With five points, j = 1 gives 1 and j = 4 gives 1
                // - 3/5 * 0.65 = 0.61.
                float width = 1f - (float) (j - 1) / Math.max(1, trailPoints.size()) * 0.65f;
                rays.add(new Ray(b, context, from.subtract(camera), to.subtract(camera),
                        e.tickCount + lane * 53 + j * 7, partial, 1f, trail * width));
            }
            lane++;
        }
        return true;
    }

    /**
     * Spreads up to 12 rays out of the body center, evenly spaced in height from 0.917 down to
     * -0.917 and rotated by a per-entity angle. Each ray is 1.1 to 2.1 blocks long at full
     * intensity. Beam layers are used in turn by i modulo their count.
     */
    private static void hitScatter(
            List<Ray> rays, LivingEntity e, Vec3 camera, float partial, float phase
    ) {
        var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:special_power/electrokinesis/pure_hit_scatter"));
        if (beam == null || beam.beams().isEmpty()) return;
        var context = DataContext.forEntity(e);
        var center = e.getPosition(partial).add(0, e.getBbHeight() * 0.52, 0);
        float intensity = Math.clamp(phase, 0f, 1f);
        for (int i = 0; i < 12 && rays.size() < 64; i++) {
            double y = 1.0 - 2.0 * (i + 0.5) / 12.0;
            double angle = i * 2.3999632297 + e.getId() * 0.73;
            double r = Math.sqrt(1.0 - y * y);
            var direction = new Vec3(Math.cos(angle) * r, y, Math.sin(angle) * r);
            double length = (1.6 + 0.5 * Math.sin(e.tickCount * 0.31 + i * 1.7)) * intensity;
            var from = center.add(direction.scale(0.1 * intensity));
            var to = center.add(direction.scale(0.15 + length));
            // Keeps ray tips at least 0.04 above the entity's feet.
            to = new Vec3(to.x, Math.max(e.getY() + 0.04, to.y), to.z);
            rays.add(new Ray(beam.beams().get(i % beam.beams().size()), context,
                    from.subtract(camera), to.subtract(camera), e.tickCount + i * 47, partial, 1f, intensity));
        }
    }

    /**
     * Draws hanging arcs from both hands of a client player in electrical flight when not compact.
     * Nothing is drawn while the pure-energy trail is showing, or in first person while
     * propelling.
     */
    private static void flight(List<Ray> rays, LivingEntity e, Vec3 camera, float partial) {
        if (pureTrail(rays, e, camera, partial)) return;
        if (!(e instanceof AbstractClientPlayer player) || !ElectricalFlightType.active(e)
                || PureEnergy.compact(e)) return;
        var axes = BeamManager.INSTANCE.get(FLIGHT_AXIS);
        if (axes == null || axes.beams().size() != 2) return;
        boolean firstPerson = e == Minecraft.getInstance().player
                && Minecraft.getInstance().options.getCameraType().isFirstPerson();
        var flight = EntityFlightHandler.get(e);
        if (flight.getFlightType() instanceof DefaultFlightType motion && motion.isPropelling(e)
                && firstPerson)
            return;
        var context = DataContext.forEntity(e);
        var power = PowerUtil.getPowerHandler(e).getPowerInstance(ElectricalEnergy.POWER);
        // Hand 0 is left and hand 1 is right. A hand is skipped while its stream aim animation
        // runs, while discharge is on, or, for the right hand only, while transfer_aim animates.
        for (int hand = 0; hand < 2; hand++) {
            var aim = power == null ? null : AbilityLookup.get(power,
                    hand == 0 ? "stream_aim_left" : "stream_aim_right");
            var transferAim = hand == 1 && power != null ? AbilityLookup.get(power, "transfer_aim") : null;
            if ((aim != null && aim.getAnimationTimerValue() > 0)
                    || (transferAim != null && transferAim.getAnimationTimerValue() > 0)
                    || e.getData(ElectricalEnergy.DISCHARGE_ACTIVE)) continue;
            var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:special_power/electrokinesis/flight_"
                    + (hand == 0 ? "left" : "right")));
            if (beam == null || beam.beams().isEmpty()) continue;
            var wrist = beam.beams().getFirst().getOriginPosition(player, partial);
            var upper = axes.beams().get(hand).getOriginPosition(player, partial);
            // Outside first person the arcs follow the forearm from the upper-arm origin toward
            // the wrist; in first person they hang straight down.
            var direction = firstPerson
                    ? new Vec3(0, -1, 0)
                    : wrist.subtract(upper).normalize();
            var normal = direction.cross(new Vec3(0, 1, 0));
            // For a vertical direction the cross product vanishes, so the body's sideways axis,
            // rotated by its yaw, is used instead.
            if (normal.lengthSqr() < 0.01) normal = new Vec3(1, 0, 0).yRot((float) Math.toRadians(-e.yBodyRot));
            normal = normal.normalize();
            var tangent = direction.cross(normal).normalize();

            int index = 0;
            for (var one : beam.beams()) {
                int n = index++;
                double time = e.tickCount + partial;
                double phase = time * 0.16 + n * 2.17 + hand * 1.3;
                // Length swings between 3.9 and 5.0 blocks. The tip also sways up to 0.95 along
                // both axes perpendicular to the direction.
                double length = 5.0 * (0.78 + 0.22 * (Math.sin(phase * 1.1) + 1) / 2);
                var from = one.getOriginPosition(player, partial);
                var to = from.add(direction.scale(length))
                        .add(normal.scale(Math.sin(phase) * 0.95))
                        .add(tangent.scale(Math.cos(phase * 1.13) * 0.95));
                // When sin(phase * 0.47) passes 0.4 the beam scale dips to 0.72 and climbs back to
                // 1.0 as the sine reaches 1; otherwise it stays 1.0.
                float pulse = (float) (Math.sin(phase * 0.47) > 0.4
                        ? 0.72 + 0.28 * (Math.sin(phase * 0.47) - 0.4) / 0.6
                        : 1.0);
                // In first person the tip is pushed at least 0.6 ahead of the camera along the
                // view, and a beam whose origin is less than 0.1 ahead is dropped.
                if (firstPerson) {
                    var view = e.getLookAngle();
                    double forward = to.subtract(camera).dot(view);
                    if (forward < 0.6) to = to.add(view.scale(0.6 - forward));
                    if (from.subtract(camera).dot(view) < 0.10) continue;
                }
                rays.add(new Ray(one, context, from.subtract(camera), to.subtract(camera),
                        e.tickCount + n * 53, partial, 1f, 1f, new Vec2(pulse, pulse)));
            }
        }
    }

    /**
     * Draws three sparks spaced three ticks apart. Each repeats every ten ticks and shows only
     * during the first six. For tickCount 27 and n = 1, the clock is 30, the cycle is 3 and the
     * age is 0 plus partial.
     */
    private static void aura(List<Ray> rays, LivingEntity e, Vec3 camera, float partial) {
        var beam = BeamManager.INSTANCE.get(Identifier.parse("fenvilia:special_power/electrokinesis/discharge_aura"));
        if (beam == null) return;
        var context = DataContext.forEntity(e);
        var center = e.getPosition(partial).add(0, e.getBbHeight() * 0.55, 0);
        for (int n = 0; n < 3; n++) {
            long clock = e.tickCount + n * 3L;
            long cycle = Math.floorDiv(clock, 10);
            float age = Math.floorMod(clock, 10) + partial;
            if (age >= 6f) continue;
            // Seeding with the UUID, cycle and spark index keeps a spark in one place for a whole
            // cycle and moves it to a new place each cycle.
            var random = new Random(e.getUUID().getLeastSignificantBits()
                    ^ cycle * -7046029254386353131L ^ n * 197L);
            var from = center.add((random.nextDouble() - 0.5) * 0.7,
                    (random.nextDouble() - 0.5) * e.getBbHeight() * 0.75,
                    (random.nextDouble() - 0.5) * 0.7);
            // Growth is full from age 2. Width is full until age 3 and fades to 0 at age 6.
            float growth = Math.clamp((age + 1f) / 3f, 0f, 1f), width = Math.clamp((6f - age) / 3f, 0f, 1f);
            for (int branch = 0; branch < 2; branch++) {
                double y = random.nextDouble() * 2 - 1;
                double ring = Math.sqrt(1 - y * y);
                double angle = random.nextDouble() * Math.PI * 2;
                // Each spark sends two branches 2.8 to 4.0 blocks long in random directions, with
                // the vertical part shortened to 0.8.
                double length = 2.8 + random.nextDouble() * 1.2;
                var to = from.add(Math.cos(angle) * ring * length, y * length * 0.8, Math.sin(angle) * ring * length);
                for (var arc : beam.beams()) rays.add(new Ray(arc, context, from.subtract(camera), to.subtract(camera),
                        e.tickCount + n * 197 + branch * 53, partial, growth, width));
            }
        }
    }

    /**
     * True only when the power has an enabled transfer_aim ability whose eased animation progress
     * has reached 0.999, so a half-raised hand does not count.
     */
    public static boolean handReady(LivingEntity e, float partial) {
        var power = PowerUtil.getPowerHandler(e).getPowerInstance(ElectricalEnergy.POWER);
        if (power == null) return false;
        var aim = AbilityLookup.get(power, "transfer_aim");
        return aim != null && aim.isEnabled() && aim.getAnimationTimerProgressEased(partial) >= 0.999f;
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        var mc = Minecraft.getInstance();
        // Without a level or player, tracking is dropped and an empty list is stored so submit()
        // draws nothing.
        if (mc.level == null || mc.player == null) {
            VISIBLE.clear();
            event.getRenderState().setRenderData(KEY, List.of());
            return;
        }
        var rays = new ArrayList<Ray>();
        long now = mc.level.getGameTime();
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        var camera = event.getCamera().position();
        // The local player is processed first with no cap check, so its rays come before those of
        // other entities.
        actor(rays, mc.player, camera, now, partial);
        // Mirrors the registration test: entities that are gone, dead or in another level are
        // removed, and so is any entity with no remaining live effect.
        VISIBLE.keySet().removeIf(e -> e.level() != mc.level || e.isRemoved() || !e.isAlive()
                || e.getData(ElectricalEnergy.FLOW).until() < now
                && e.getData(ElectricalEnergy.ARC).until() < now
                && !e.getData(ElectricalEnergy.DISCHARGE_ACTIVE)
                && !e.getData(ElectricalEnergy.OVERCHARGED)
                && e.getData(ElectricalEnergy.AREA_FX).isEmpty()
                && !ElectricalFlightType.active(e)
                && PureEnergyLayer.phase(e, partial) <= 0.001f
                && e.getData(ElectricalEnergy.IMPACT_FX).stream().noneMatch(f -> f.until() > now)
                && e.getData(ElectricalEnergy.CHAIN_FX).stream().noneMatch(a -> a.until() > now));
        // The cap is checked before each entity, so the last entity processed can push the list
        // past 64. The local player is skipped because it was already added.
        for (var e : VISIBLE.keySet()) {
            if (rays.size() >= 64) break;
            if (e != mc.player) actor(rays, e, camera, now, partial);
        }
        // The stored snapshot is unmodifiable, so later extraction work cannot change what
        // submit() reads.
        event.getRenderState().setRenderData(KEY, List.copyOf(rays));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        // Null means no list was stored for this render state.
        var rays = event.getLevelRenderState().getRenderData(KEY);
        // Rays are drawn at full brightness.
        if (rays != null) for (var r : rays)
            r.beam.submit(r.context, r.from, r.to, r.size, r.growth, r.width, event.getPoseStack(),
                    event.getSubmitNodeCollector(), 0xF000F0, r.tick, r.partial);
    }

    private ElectricalVisuals() {
    }
}
