/*
 * Tracks the collision shapes of each server-side owner's deployed mechanical arms and uses them
 * to stop projectiles and block melee hits. update rebuilds an owner's capsules (one per arm
 * segment) and spin discs, stores them in ACTIVE, and files the owner's State under every 16-block
 * chunk column its shapes touch in the per-level INDEX. Before a projectile ticks, intercept
 * collects States from the columns its next step crosses and ray-tests every shape with hit. If an
 * arm is struck first, the projectile lands on a placeholder Interaction entity and its tick is
 * cancelled. melee reuses hit against guard shapes only, and clear or leaving the level removes
 * both the ACTIVE entry and the index buckets.
 */
package net.fenvilia.power.appendage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.mixin.ProjectileHitInvoker;
import net.fenvilia.power.ProjectileTimeSteps;
import net.fenvilia.power.spacetime.TemporalFields;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.EntityUtil;

import org.joml.Quaternionf;

public final class MechanicalArmContacts {
   /**
    * A capsule of the given radius around the segment from-to, or, when fan is set, a flat disc of
    * that radius centred on from and facing along from-to, with a half-thickness of 0.1 plus
    * padding as hit tests it.
    */
   public record Shape(Vec3 from, Vec3 to, double radius, boolean fan) {
      AABB bounds() {
         // Box around the segment grown by the radius on every side, which encloses the whole
         // capsule or disc; it is used only to choose index cells.
         return new AABB(this.from, this.to).inflate(this.radius);
      }
   }

   /**
    * Per-owner contact data held in the arms ability runtime and reused across updates; cells
    * records which INDEX buckets currently hold this State, so unindex can remove exactly those.
    */
   static final class State {
      List<Shape> shapes = List.of();
      List<Shape> guards = List.of();
      final Set<Long> cells = new HashSet<>();
      LivingEntity owner;
      AbilityInstance<?> instance;
      MechanicalArmsAbility settings;
      ServerLevel level;
      /**
       * Placeholder entity reported as the thing a projectile hit; it is created once per State
       * and moved to each contact point before the impact is dispatched.
       */
      Interaction contact;
   }
   /**
    * For each level, maps a chunk-column key to the States whose shapes overlap that column; a
    * bucket is removed when it empties, and the whole map is cleared only on server stop.
    */
   private static final Map<ServerLevel, Map<Long, Set<State>>> INDEX = new HashMap<>();
   /**
    * Owners with live shapes; weak keys let an entity that is never cleared still be collected.
    */
   private static final Map<LivingEntity, State> ACTIVE = new WeakHashMap<>();

   private MechanicalArmContacts() {
   }

   // Packs chunk-column coordinates into a single index key.
   private static long cell(int x, int z) {
      // & binds before ^, and the mask keeps a negative z from sign-extending over x: x = -1, z =
      // 2 gives 0xFFFFFFFF00000002.
      return ((long)x << 32) ^ (long)z & 4294967295L;
   }

   /**
    * Empty when the owner has no active entry, including after clear.
    */
   public static List<Shape> shapes(LivingEntity owner) {
      State state = ACTIVE.get(owner);
      return state == null ? List.of() : state.shapes;
   }

   /**
    * Forward kinematics of the unposed chain in owner-local space: starting at the first joint's
    * offset, each joint's rotation is multiplied into a running quaternion, and the next joint's
    * offset (or the tip after the last joint) is rotated by it and added. A chain of n joints
    * yields n + 1 points, so n segments.
    */
   private static List<Vec3> rest(AppendageRig.Chain chain) {
      Vec3 p = chain.joints().getFirst().offset();
      Quaternionf q = new Quaternionf();
      ArrayList<Vec3> result = new ArrayList<>();
      result.add(p);

      for (int j = 0; j < chain.joints().size(); j++) {
         // Renormalizing each step keeps rounding drift from scaling the later offsets.
         q.mul(AppendageRig.rotation(chain.joints().get(j).rotation())).normalize();
         p = p.add(
            AppendageRig.rotate(
               q, j + 1 < chain.joints().size() ? chain.joints().get(j + 1).offset() : chain.tip()
            )
         );
         result.add(p);
      }

      return result;
   }

   /**
    * Runs only on the server, and builds shapes only while the instance is enabled, the arms are
    * deployed and the deployment animation timer is at least 20; in every other case the owner is
    * cleared.
    */
   public static void update(LivingEntity entity, AbilityInstance<?> instance, MechanicalArmsAbility ability) {
      if (entity.level() instanceof ServerLevel level) {
         if (instance.isEnabled() && ability.deployed(entity) && ability.deployment.getInstance(entity).getAnimationTimerValue() >= 20) {
            MechanicalArmsAbility.Runtime runtime = (MechanicalArmsAbility.Runtime)instance.getState();
            MechanicalArmContacts.State state = runtime.contacts;
            // Must run before state.level is overwritten, because unindex looks up buckets in the
            // level the cells were filed under.
            unindex(state);
            state.owner = entity;
            state.instance = instance;
            state.settings = ability;
            state.level = level;
            if (state.contact == null) {
               // Kept until clear; in this class it is only positioned and placed in hit results.
               state.contact = EntityType.INTERACTION.create(level, EntitySpawnReason.COMMAND);
            }

            ArrayList<MechanicalArmContacts.Shape> all = new ArrayList<>();
            ArrayList<MechanicalArmContacts.Shape> guards = new ArrayList<>();

            for (int c = 0; c < ability.rig.chains().size(); c++) {
               MechanicalArmActions.Arm arm = runtime.actions.arms[c];
               List<Vec3> points;
               // A busy arm is solved toward its world target, reusing the previous contact pose
               // as the starting guess. The look direction becomes owner-local as the difference
               // of two transformed points, so only rotation applies.
               if (arm.busy()) {
                  AppendageRig.Chain chain = ability.rig.chains().get(c);
                  Vec3 target = SurfaceClimbAbility.local(entity, arm.point);
                  double stretch = MechanicalArmKinematics.extension(chain, target, ability.maxExtension);
                  Vec3 localLook = SurfaceClimbAbility.local(entity, entity.position().add(entity.getLookAngle()))
                     .subtract(SurfaceClimbAbility.local(entity, entity.position()))
                     .normalize();
                  AppendageRig.Pose solved = MechanicalArmKinematics.solveExtended(chain, target, localLook, arm.contactPose, stretch, ability.maxExtension, 64)
                     .pose();
                  // An unreachable target drops the cached pose, and this arm then contributes no
                  // shapes at all, not even a spin disc.
                  if (!solved.reached()) {
                     arm.contactPose = null;
                     continue;
                  }

                  arm.contactPose = solved;
                  points = solved.points();
               } else if (runtime.locomotion.poses[c] != null && c < runtime.locomotion.frame.anchors().size() && runtime.locomotion.frame.anchors().get(c).isPresent()) {
                  points = runtime.locomotion.poses[c].points();
               } else {
                  points = rest(ability.rig.chains().get(c));
               }

               // One world-space capsule per consecutive point pair. The tip segment is thicker,
               // 0.22, or 0.35 in phase 9; in that phase every segment of the arm also becomes a
               // melee guard. Inner segments use 0.14.
               for (int j = 1; j < points.size(); j++) {
                  MechanicalArmContacts.Shape shape = new MechanicalArmContacts.Shape(
                     SurfaceClimbAbility.world(entity, points.get(j - 1)),
                     SurfaceClimbAbility.world(entity, points.get(j)),
                     j == points.size() - 1 ? (arm.phase == 9 ? 0.35 : 0.22) : 0.14,
                     false
                  );
                  all.add(shape);
                  if (arm.phase == 9) {
                     guards.add(shape);
                  }
               }

               // && binds first: a spin disc is added in phase 5 unless the owner is blocked, and
               // in phase 6 regardless. Its axis is a 0.001-long step along the look direction,
               // which sets the disc's facing.
               if (arm.phase == 5 && !MechanicalArmsAbility.blocked(entity) || arm.phase == 6) {
                  all.add(new MechanicalArmContacts.Shape(arm.point, arm.point.add(entity.getLookAngle().scale(0.001)), ability.spin.radius(), true));
               }
            }

            // Immutable copies, so callers of shapes() cannot alter the lists, and a later update
            // replaces them rather than changing them.
            state.shapes = List.copyOf(all);
            state.guards = List.copyOf(guards);
            ACTIVE.put(entity, state);
            Map<Long, Set<MechanicalArmContacts.State>> index = INDEX.computeIfAbsent(level, k -> new HashMap<>());

            for (MechanicalArmContacts.Shape shape : all) {
               AABB b = shape.bounds();

               // Covers every chunk column under the shape's box. For example, minX -3.2 floors to
               // -4 and shifts to column -1, and maxX 20 gives column 1, so columns -1 to 1 are
               // filed.
               for (int x = (int)Math.floor(b.minX) >> 4; x <= (int)Math.floor(b.maxX) >> 4; x++) {
                  for (int z = (int)Math.floor(b.minZ) >> 4; z <= (int)Math.floor(b.maxZ) >> 4; z++) {
                     state.cells.add(cell(x, z));
                  }
               }
            }

            for (long l : state.cells) {
               index.computeIfAbsent(l, k -> new HashSet<>()).add(state);
            }
         } else {
            clear(entity);
         }
      }
   }

   /**
    * Removes the State from each bucket listed in its cells and drops any bucket left empty, so
    * intercept never gathers from stale sets; a State that was never filed finds no index and only
    * has its cells emptied.
    */
   private static void unindex(MechanicalArmContacts.State state) {
      Map<Long, Set<MechanicalArmContacts.State>> index = INDEX.get(state.level);
      if (index != null) {
         for (long key : state.cells) {
            Set<MechanicalArmContacts.State> bucket = index.get(key);
            if (bucket != null) {
               bucket.remove(state);
               if (bucket.isEmpty()) {
                  index.remove(key);
               }
            }
         }
      }

      state.cells.clear();
   }

   /**
    * Server side only. Emptying the shape lists as well as the index means a State still held by
    * the ability runtime cannot block anything, and dropping the placeholder makes the next update
    * create a fresh one.
    */
   public static void clear(LivingEntity entity) {
      if (!entity.level().isClientSide()) {
         MechanicalArmContacts.State state = ACTIVE.remove(entity);
         if (state != null) {
            unindex(state);
            state.shapes = state.guards = List.of();
            state.contact = null;
         }
      }
   }

   // Distance along start->end to the first contact with the shape, or infinity when there is none.
   public static double hit(MechanicalArmContacts.Shape shape, Vec3 start, Vec3 end, double padding) {
      Vec3 delta = end.subtract(start);
      double length = delta.length();
      // A zero-length step never hits. Padding widens the radius, and for fans the half-thickness
      // too, so a projectile's half-width counts toward contact.
      if (length < 1.0E-8) {
         return Double.POSITIVE_INFINITY;
      } else {
         Vec3 rd = delta.scale(1.0 / length);
         double r = shape.radius + padding;
         // Fan: clip the ray's range [0, length] to the slab within h of the disc plane and to the
         // infinite cylinder of radius r around the axis; the start of whatever range remains is
         // the entry distance.
         if (shape.fan) {
            Vec3 n = shape.to.subtract(shape.from).normalize();
            Vec3 oa = start.subtract(shape.from);
            double axial = oa.dot(n);
            double d = rd.dot(n);
            double lo = 0.0;
            double hi = length;
            double h = 0.1 + padding;
            // A ray parallel to the plane is either inside the slab for its whole length or never
            // inside it.
            if (Math.abs(d) < 1.0E-9) {
               if (Math.abs(axial) > h) {
                  return Double.POSITIVE_INFINITY;
               }
            } else {
               double t0 = (-h - axial) / d;
               double t1 = (h - axial) / d;
               lo = Math.max(lo, Math.min(t0, t1));
               hi = Math.min(hi, Math.max(t0, t1));
            }

            // Start offset and direction are projected onto the plane, and solving |p + t v|^2 =
            // r^2 gives cylinder entry and exit. aa near zero means travel along the axis, so only
            // whether p already lies within r matters.
            Vec3 p = oa.subtract(n.scale(axial));
            Vec3 v = rd.subtract(n.scale(d));
            double aa = v.lengthSqr();
            double bb = p.dot(v);
            double cc = p.lengthSqr() - r * r;
            if (aa < 1.0E-10) {
               if (cc > 0.0) {
                  return Double.POSITIVE_INFINITY;
               }
            } else {
               double disc = bb * bb - aa * cc;
               if (disc < 0.0) {
                  return Double.POSITIVE_INFINITY;
               }

               double root = Math.sqrt(disc);
               lo = Math.max(lo, (-bb - root) / aa);
               hi = Math.min(hi, (-bb + root) / aa);
            }

            // Clamped to 0 when the start is already inside both the slab and the cylinder.
            return hi >= lo && hi >= 0.0 ? Math.max(0.0, lo) : Double.POSITIVE_INFINITY;
         } else {
            // Capsule: a quadratic for the infinite cylinder around from-to, accepted only where
            // the axial projection y lies strictly between the ends, with the end caps from two
            // sphere tests. Example: from (0,0,0), to (0,2,0), r 0.5, ray (-2,1,0) to (2,1,0)
            // gives aa 4, bb -8, cc 15, disc 4, t 1.5, y 2 within (0,4), and both caps miss, so
            // the result is 1.5.
            Vec3 ba = shape.to.subtract(shape.from);
            Vec3 oa = start.subtract(shape.from);
            double baba = ba.lengthSqr();
            double bard = ba.dot(rd);
            double baoa = ba.dot(oa);
            double rdoa = rd.dot(oa);
            double aa = baba - bard * bard;
            double bb = baba * rdoa - baoa * bard;
            double cc = baba * oa.lengthSqr() - baoa * baoa - r * r * baba;
            // A start within r of the nearest point on the segment counts as an immediate hit.
            if (baba > 1.0E-10 && start.distanceToSqr(shape.from.add(ba.scale(Math.clamp(baoa / baba, 0.0, 1.0)))) <= r * r) {
               return 0.0;
            } else {
               double best = Math.min(sphere(start, rd, shape.from, r), sphere(start, rd, shape.to, r));
               if (aa > 1.0E-10) {
                  double disc = bb * bb - aa * cc;
                  if (disc >= 0.0) {
                     double t = (-bb - Math.sqrt(disc)) / aa;
                     double y = baoa + t * bard;
                     if (t >= 0.0 && y > 0.0 && y < baba) {
                        best = Math.min(best, t);
                     }
                  }
               }

               // Hits beyond the end of the step are ignored.
               return best <= length ? best : Double.POSITIVE_INFINITY;
            }
         }
      }
   }

   /**
    * Ray-sphere entry distance for a unit direction, since the quadratic's leading term is taken
    * as 1: 0 when starting inside, infinity when the ray misses or the sphere lies behind.
    */
   private static double sphere(Vec3 start, Vec3 direction, Vec3 center, double r) {
      Vec3 o = start.subtract(center);
      double c = o.lengthSqr() - r * r;
      if (c <= 0.0) {
         return 0.0;
      } else {
         double b = o.dot(direction);
         double h = b * b - c;
         return h >= 0.0 && -b - Math.sqrt(h) >= 0.0 ? -b - Math.sqrt(h) : Double.POSITIVE_INFINITY;
      }
   }

   /**
    * Returns true when an arm caught the projectile this step, after it has been hit or discarded,
    * so the caller can skip its tick; false leaves normal movement alone.
    */
   public static boolean intercept(Projectile shot) {
      if (shot.level() instanceof ServerLevel level && !shot.isRemoved() && !(shot.getDeltaMovement().lengthSqr() < 1.0E-8)) {
         Map<Long, Set<MechanicalArmContacts.State>> index = INDEX.get(level);
         if (index != null && !index.isEmpty()) {
            Vec3 from = shot.position();
            // Segment the projectile is expected to cover this tick; its box is grown by 0.5 for
            // the cell lookup.
            Vec3 movement = ProjectileTimeSteps.previewMovement(shot, shot.getDeltaMovement(), shot instanceof ThrowableProjectile);
            Vec3 to = from.add(movement);
            AABB bounds = new AABB(from, to).inflate(0.5);
            Set<MechanicalArmContacts.State> candidates = new HashSet<>();
            int x0 = (int)Math.floor(bounds.minX) >> 4;
            int x1 = (int)Math.floor(bounds.maxX) >> 4;
            int z0 = (int)Math.floor(bounds.minZ) >> 4;
            int z1 = (int)Math.floor(bounds.maxZ) >> 4;
            // A step spanning more than 64 columns gathers every filed State instead of visiting
            // each cell; the set removes duplicates.
            if ((long)(x1 - x0 + 1) * (z1 - z0 + 1) > 64L) {
               index.values().forEach(candidates::addAll);
            } else {
               for (int x = x0; x <= x1; x++) {
                  for (int z = z0; z <= z1; z++) {
                     Set<MechanicalArmContacts.State> bucket = index.get(cell(x, z));
                     if (bucket != null) {
                        candidates.addAll(bucket);
                     }
                  }
               }
            }

            double nearest = Double.POSITIVE_INFINITY;
            MechanicalArmContacts.State contact = null;

            // The nearest hit across every shape of every live owner wins, with the projectile's
            // half-width as padding.
            for (MechanicalArmContacts.State state : candidates) {
               if (state.owner.isAlive() && !state.owner.isRemoved()) {
                  for (MechanicalArmContacts.Shape shape : state.shapes) {
                     double t = hit(shape, from, to, shot.getBbWidth() * 0.5);
                     if (t < nearest) {
                        nearest = t;
                        contact = state;
                     }
                  }
               }
            }

            // A projectile stopped by a temporal field is not intercepted.
            if (contact != null && !TemporalFields.stopped(shot)) {
               Vec3 point = from.add(movement.normalize().scale(nearest));
               // Ordinary trace for blocks and hittable entities other than the shot and its
               // owner; if that trace hits closer than the arm contact, with a small tolerance on
               // squared distance, the normal path proceeds.
               HitResult normal = EntityUtil.rayTraceWithEntities(
                  shot,
                  from,
                  to,
                  from.distanceTo(to),
                  ClipContext.Block.COLLIDER,
                  ClipContext.Fluid.NONE,
                  e -> e != shot && e != shot.getOwner() && e.canBeHitByProjectile()
               );
               if (normal.getType() != HitResult.Type.MISS && normal.getLocation().distanceToSqr(from) + 1.0E-4 < point.distanceToSqr(from)) {
                  return false;
               } else {
                  // Moving the placeholder first makes the hit result and impact listeners see it
                  // at the contact point; a cancelled impact event lets the projectile carry on as
                  // usual.
                  contact.contact.setPos(point);
                  EntityHitResult result = new EntityHitResult(contact.contact, point);
                  if (EventHooks.onProjectileImpact(shot, result)) {
                     return false;
                  }

                  MechanicalArmAudio.play(contact.owner, contact.instance, contact.settings, "impact", point);
                  level.sendParticles(ParticleTypes.CRIT, true, false, point.x, point.y, point.z, 4, 0.04, 0.04, 0.04, 0.03);
                  shot.setPos(point);
                  ((ProjectileHitInvoker)shot).fenvilia$hit(result);
                  // If the hit handler left the projectile alive, it is removed here. An arrow
                  // that allowed pickup drops a copy of its item instead, and its pickup is
                  // disallowed before discarding.
                  if (!shot.isRemoved()) {
                     ItemStack pickup = ItemStack.EMPTY;
                     if (shot instanceof AbstractArrow arrow) {
                        if (arrow.pickup == AbstractArrow.Pickup.ALLOWED) {
                           pickup = arrow.getPickupItemStackOrigin().copy();
                        }

                        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                        level.playSound(null, BlockPos.containing(point), SoundEvents.ARROW_HIT, shot.getSoundSource(), 1.0F, 0.8F);
                     }

                     shot.discard();
                     if (!pickup.isEmpty()) {
                        shot.spawnAtLocation(level, pickup);
                     }
                  }

                  return true;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Cancels melee-type damage when the line from the attacker's eyes to 0.3 below the victim's
    * eyes crosses a guard before reaching the victim's box. This applies only to owners with phase
    * 9 guards who are not blocked, and only when the direct source is a living entity.
    */
   private static void melee(LivingIncomingDamageEvent event) {
      DamageSource source = event.getSource();
      MechanicalArmContacts.State state = ACTIVE.get(event.getEntity());
      if (state == null || state.guards.isEmpty()) {
         return;
      }

      if (MechanicalArmsAbility.blocked(state.owner)
         || !(source.getDirectEntity() instanceof LivingEntity attacker)
         || !source.is(DamageTypes.PLAYER_ATTACK)
            && !source.is(DamageTypes.MOB_ATTACK)
            && !source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
            && !source.is(DamageTypes.STING)) {
         return;
      }

      Vec3 from = attacker.getEyePosition();
      Vec3 to = state.owner.getEyePosition().add(0.0, -0.3, 0.0);
      // Distance to where the line enters the victim's box, or the full line length when the clip
      // finds no entry.
      double body = state.owner.getBoundingBox().clip(from, to).map(from::distanceTo).orElse(from.distanceTo(to));

      for (MechanicalArmContacts.Shape shape : state.guards) {
         double distance = hit(shape, from, to, 0.1);
         // A guard at or before that distance absorbs the blow; an infinite miss never passes this
         // test.
         if (distance <= body) {
            event.setCanceled(true);
            MechanicalArmAudio.play(state.owner, state.instance, state.settings, "impact", from.add(to.subtract(from).normalize().scale(distance)));
            return;
         }
      }
   }

   /**
    * Attaches the listeners to the global event bus; call it once.
    */
   public static void register() {
      IEventBus bus = NeoForge.EVENT_BUS;
      bus.addListener(MechanicalArmContacts::melee);
      // Lowest priority, so higher-priority listeners run first; cancelling the pre-tick skips the
      // projectile's own movement after an interception.
      bus.addListener(EventPriority.LOWEST, (EntityTickEvent.Pre event) -> {
         if (event.getEntity() instanceof Projectile shot && intercept(shot)) {
            event.setCanceled(true);
         }
      });
      bus.addListener((EntityLeaveLevelEvent event) -> {
         if (event.getEntity() instanceof LivingEntity living) {
            clear(living);
         }
      });
      // Both maps are static and outlive a server, so clearing them on stop releases the levels
      // and entities they hold.
      bus.addListener((ServerStoppedEvent event) -> {
         ACTIVE.clear();
         INDEX.clear();
      });
   }
}
