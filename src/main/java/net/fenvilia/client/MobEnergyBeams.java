/*
 * Draws Palladium beam abilities owned by client-side mobs. On each entity tick, tick asks
 * MobBeamDiscovery for the mob's beam instances and records the live ones in ACTIVE; leave and
 * unload events drop entries. Once per frame, extract turns every tracked instance into Ray
 * records with camera-relative endpoints and stores them in the level render state under KEY.
 * submit then reads that list and draws each beam.
 */
package net.fenvilia.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.threetag.palladium.client.beam.Beam;
import net.threetag.palladium.client.beam.BeamConfiguration;
import net.threetag.palladium.client.beam.BeamManager;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.BeamAbility;
import net.threetag.palladium.util.EntityUtil;

public final class MobEnergyBeams {
    /**
     * Keys are ability instances held weakly and values point weakly at the owning mob, so
     * tracking keeps neither alive.
     */
    private static final Map<AbilityInstance<?>, WeakReference<Mob>> ACTIVE = new WeakHashMap<>();

    /**
     * Snapshot of one beam's draw inputs taken at extraction, so submit needs no access to the
     * entity.
     */
    private record Ray(Beam beam, DataContext context, Vec3 from, Vec3 to,
                       Vec2 headRotation, float length, int entityAge, float partialTick) {}

    private static final ContextKey<List<Ray>> KEY =
            new ContextKey<>(Identifier.parse("fenvilia:mob_energy_beams"));

    private MobEnergyBeams() {}

    public static void track(Mob entity, AbilityInstance<?> instance, BeamAbility ability) {
        // An instance stays tracked while enabled or while its length multiplier is still above
        // zero; computeIfAbsent keeps the mob that was stored first.
        if (instance.isEnabled() || ability.beamLengthMultiplier(instance, 1.0F) > 0.0F) {
            ACTIVE.computeIfAbsent(instance, key -> new WeakReference<>(entity));
        } else if (!ACTIVE.isEmpty()) {
            ACTIVE.remove(instance);
        }
    }

    public static void tick(EntityTickEvent.Post event) {
        // Only living, non-removed mobs in a client level are scanned.
        if (!(event.getEntity() instanceof Mob entity) || !entity.level().isClientSide()
                || !entity.isAlive() || entity.isRemoved()) {
            return;
        }
        for (WeakReference<AbilityInstance<?>> reference : MobBeamDiscovery.beams(entity)) {
            AbilityInstance<?> instance = reference.get();
            if (instance != null) {
                // The cast holds because discovery keeps only instances whose ability is a
                // BeamAbility.
                track(entity, instance, (BeamAbility) instance.getAbility());
            }
        }
    }

    public static void removed(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof Mob entity) || !event.getLevel().isClientSide()) {
            return;
        }
        MobBeamDiscovery.remove(entity);
        if (!ACTIVE.isEmpty()) {
            // Entries are matched by the mob their weak reference points to, so every beam of the
            // leaving mob is dropped at once.
            ACTIVE.entrySet().removeIf(entry -> entry.getValue().get() == entity);
        }
    }

    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            ACTIVE.clear();
            MobBeamDiscovery.clear();
        }
    }

    public static void extract(ExtractLevelRenderStateEvent event) {
        // An empty list is still stored, so submit finds a list even when nothing is tracked.
        if (ACTIVE.isEmpty()) {
            event.getRenderState().setRenderData(KEY, List.of());
            return;
        }
        ArrayList<Ray> rays = new ArrayList<>();
        float partialTick = event.getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        // Beam points are passed relative to the camera.
        Vec3 camera = event.getCamera().position();
        ClientLevel level = Minecraft.getInstance().level;
        Iterator<Map.Entry<AbilityInstance<?>, WeakReference<Mob>>> iterator = ACTIVE.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<AbilityInstance<?>, WeakReference<Mob>> entry = iterator.next();
            Mob entity = entry.getValue().get();
            AbilityInstance<?> instance = entry.getKey();
            // An entry is dropped when its mob is gone, in another level, or no longer owns this
            // exact instance under the instance's ability reference.
            if (entity == null || !entity.isAlive() || entity.isRemoved()
                    || entity.level() != level
                    || instance.getReference().getInstance(entity) != instance) {
                iterator.remove();
                continue;
            }
            // Mobs more than 256 blocks from the camera are skipped for this frame but stay
            // tracked.
            if (entity.distanceToSqr(camera) > 256 * 256) continue;

            BeamAbility ability = (BeamAbility) instance.getAbility();
            float weaponLength = ability.beamLengthMultiplier(instance, partialTick);
            // A disabled beam whose length has reached zero is untracked.
            if (!instance.isEnabled() && weaponLength <= 0) {
                iterator.remove();
                continue;
            }
            BeamConfiguration configuration = BeamManager.INSTANCE.get(ability.beamId);
            // Without a beam configuration nothing is drawn this frame, but the entry is kept.
            if (configuration == null) continue;

            // Beams start just below the top of the bounding box, shifted sideways
            // by each beam's third-person offset.
            Vec3 base = entity.getPosition(partialTick).add(
                    0, Math.max(0, entity.getBbHeight() - 0.25), 0);
            // The target is the ability's current target point, made relative to the camera.
            Vec3 target = ability.updateTargetPos(entity, instance, partialTick)
                    .getLocation().subtract(camera);
            Vec3 look = EntityUtil.getLookVector(entity, partialTick);
            // side is horizontal and perpendicular to the look; for a mob looking straight up or
            // down the cross product is zero, Vec3.normalize returns zero and the sideways shift
            // drops out.
            Vec3 side = look.cross(new Vec3(0, 1, 0)).normalize();

            for (Beam beam : configuration.beams()) {
                // Each beam's offset x is divided by 16; an offset x of 4 moves the start 0.25
                // blocks sideways, and a mob 1.95 tall starts its beams 1.7 above its interpolated
                // feet.
                Vec3 from = base.add(side.scale(beam.offset().thirdPerson().x / 16.0))
                        .subtract(camera);
                rays.add(new Ray(beam,
                        DataContext.forAbility(entity, instance), from, target,
                        new Vec2(entity.getXRot(), entity.getYHeadRot()), weaponLength,
                        entity.tickCount, partialTick));
            }
        }
        // Stored as an immutable copy for submit.
        event.getRenderState().setRenderData(KEY, List.copyOf(rays));
    }

    public static void submit(SubmitCustomGeometryEvent event) {
        List<Ray> rays = event.getLevelRenderState().getRenderData(KEY);
        // Null means extract stored no list for this render state.
        if (rays == null) return;
        for (Ray ray : rays) {
            ray.beam.submit(ray.context, ray.from, ray.to,
                    ray.headRotation, ray.length, 1F,
                    event.getPoseStack(), event.getSubmitNodeCollector(),
                    15728880, ray.entityAge, ray.partialTick);
        }
    }
}
