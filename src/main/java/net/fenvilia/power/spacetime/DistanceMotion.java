/*
 * Keeps bound entities from moving closer to anchor points. The server binds an entity to an
 * anchor through a Link. The anchors of active, unclosed links are published to a synced
 * attachment, so both sides can read them. constrain strips the part of a movement that points
 * toward any anchor and records where the move began. moved then undoes a move that still ended
 * closer, so constrain must run before a move and moved after it. Tick listeners constrain
 * projectile velocity around each entity tick and update a synced running flag. Links are released
 * on a dimension change, an unexpected position jump, death or removal, logout and server stop.
 */
package net.fenvilia.power.spacetime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class DistanceMotion {
  private static final DeferredRegister<AttachmentType<?>> DATA =
      DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
  /**
   * Synced to clients. It defaults to an empty list, and RUNNING defaults to false.
   */
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<java.util.List<Vec3>>> ANCHORS =
      DATA.register("distance_anchors", () -> AttachmentType.<java.util.List<Vec3>>builder(
          java.util.List::of).sync(ByteBufCodecs.fromCodec(Vec3.CODEC.listOf())).build());
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> RUNNING =
      DATA.register("distance_running", () -> AttachmentType.<Boolean>builder(() -> false)
          .sync(ByteBufCodecs.BOOL).build());
  /**
   * Weak keys stop these maps from keeping entities alive. TARGETS is filled only on the server
   * and CLIENT_SAMPLES only on the client.
   */
  private static final Map<Entity, Tracked> TARGETS = new WeakHashMap<>();
  private static final Map<Entity, Sample> CLIENT_SAMPLES = new WeakHashMap<>();

  /**
   * The movement part the client last removed and the entity tick count when it was removed.
   */
  public record Sample(Vec3 blocked, int tick) {}

  /**
   * Server-side state per bound entity. expected is the last position the code accepted, and
   * moveStart is set by constrain and cleared by moved.
   */
  private static final class Tracked {
    final java.util.List<Link> links = new ArrayList<>();
    final ResourceKey<Level> dimension;
    Vec3 expected;
    Vec3 moveStart;
    Vec3 projectileEnd;
    Vec3 projectileCorrection = Vec3.ZERO;
    /**
     * Starts at -100 so the running check (tickCount - attempted <= 1) is false until a real
     * blocked attempt is recorded.
     */
    int attempted = -100;

    Tracked(Entity entity) {
      expected = entity.position();
      dimension = entity.level().dimension();
    }
  }

  /**
   * Starts inactive. Its anchor is published only while it is active and not closed.
   */
  public static final class Link implements AutoCloseable {
    private final WeakReference<Entity> target;
    public final Vec3 anchor;
    private boolean active;
    private boolean closed;

    private Link(Entity target, Vec3 anchor) {
      this.target = new WeakReference<>(target);
      this.anchor = anchor;
    }

    public Entity target() { return target.get(); }
    public boolean closed() { return closed; }

    /**
     * Republishes only when the state actually changes. It does nothing after close.
     */
    public void active(boolean value) {
      if (closed || active == value) return;
      active = value;
      var entity = target();
      if (entity != null) publish(entity);
    }

    @Override
    public void close() {
      if (closed) return;
      closed = true;
      active = false;
      var entity = target();
      if (entity == null) return;
      var state = TARGETS.get(entity);
      if (state != null) {
        state.links.remove(this);
        if (state.links.isEmpty()) TARGETS.remove(entity);
      }
      publish(entity);
    }
  }

  private DistanceMotion() {}

  /**
   * The new link is inactive, so the entity's synced anchors stay unchanged until active(true) is
   * called.
   */
  public static Link bind(Entity entity, Vec3 anchor) {
    if (entity.level().isClientSide()) throw new IllegalStateException(
        "Distance binding is server-owned");
    var link = new Link(entity, anchor);
    TARGETS.computeIfAbsent(entity, Tracked::new).links.add(link);
    return link;
  }

  public static java.util.List<Vec3> anchors(Entity entity) {
    return entity.hasData(ANCHORS) ? entity.getData(ANCHORS) : java.util.List.of();
  }

  public static boolean running(Entity entity) {
    return entity.hasData(RUNNING) && entity.getData(RUNNING);
  }

  public static Sample sample(Entity entity) { return CLIENT_SAMPLES.get(entity); }

  /**
   * Writes the attachment only when the list differs, so an unchanged list is not synced again.
   */
  private static void publish(Entity entity) {
    var state = TARGETS.get(entity);
    var anchors = state == null ? java.util.List.<Vec3>of() : state.links.stream()
        .filter(link -> link.active && !link.closed).map(link -> link.anchor).toList();
    if (!anchors(entity).equals(anchors)) entity.setData(ANCHORS, anchors);
    if (anchors.isEmpty() && running(entity)) entity.setData(RUNNING, false);
  }

  public static void release(Entity entity) {
    var state = TARGETS.get(entity);
    if (state == null) return;
    // Iterates a copy because each close removes the link from state.links.
    for (var link : List.copyOf(state.links)) link.close();
  }

  /**
   * Within the same dimension, refreshes expected and reports no break. A dimension change
   * releases every link.
   */
  private static boolean discontinuity(Entity entity, Tracked state) {
    if (entity.level().dimension().equals(state.dimension)) {
      state.expected = entity.position();
      return false;
    }
    release(entity);
    return true;
  }

  public static void teleported(Entity entity) {
    if (entity.level().isClientSide()) return;
    var state = TARGETS.get(entity);
    if (state == null) return;
    // Releases all links on a dimension change or when the entity is more than 1e-5 blocks (square
    // root of 1e-10) from its last accepted position.
    if (!entity.level().dimension().equals(state.dimension) ||
        entity.position().distanceToSqr(state.expected) > 1.0E-10)
      release(entity);
  }

  // Removes the part of the movement that points toward any anchor, so the distance never shrinks.
  public static Vec3 project(Vec3 from, Vec3 movement, java.util.List<Vec3> anchors) {
    // Several passes are made because removing the part toward one anchor can add a part toward
    // another. Example: from (0,0,0), anchor (-1,0,0), movement (-2,1,0). Here radial is (1,0,0)
    // and dot is -2, so the result becomes (0,1,0). An anchor at the position itself is skipped.
    // Any approach left after four passes gives zero movement.
    var result = movement;
    for (int pass = 0; pass < 4; pass++) {
      for (var anchor : anchors) {
        var radial = from.subtract(anchor);
        double size = radial.lengthSqr();
        if (size < 1.0E-12) continue;
        double dot = result.dot(radial);
        if (dot < 0) result = result.subtract(radial.scale(dot / size));
      }
    }
    for (var anchor : anchors)
      if (result.dot(from.subtract(anchor)) < -1.0E-9) return Vec3.ZERO;
    return result;
  }

  public static Vec3 constrain(Entity entity, Vec3 movement) {
    var anchors = anchors(entity);
    if (anchors.isEmpty()) return movement;
    // On the server the entity must be tracked and still in its dimension, and the start point is
    // kept for the check in moved.
    if (!entity.level().isClientSide()) {
      var state = TARGETS.get(entity);
      if (state == null || discontinuity(entity, state)) return movement;
      state.moveStart = entity.position();
    }
    var result = project(entity.position(), movement, anchors);
    Vec3 blocked = movement.subtract(result);
    // A blocked part longer than 1e-5 counts. The client records it as a Sample, and the server
    // records the tick as a running attempt only if its horizontal part exceeds 1e-4 blocks.
    if (blocked.lengthSqr() > 1.0E-10) {
      if (entity.level().isClientSide()) CLIENT_SAMPLES.put(entity, new Sample(blocked, entity.tickCount));
      else if (blocked.horizontalDistanceSqr() > 1.0E-8) {
        var state = TARGETS.get(entity);
        if (state != null) state.attempted = entity.tickCount;
      }
    }
    return result;
  }

  public static void moved(Entity entity) {
    if (entity.level().isClientSide()) return;
    var state = TARGETS.get(entity);
    if (state == null) return;
    // The 1e-8 tolerance stops rounding from reverting moves that keep the distance. moveStart is
    // cleared so the check runs once per constrain.
    if (state.moveStart != null) {
      // Undo the move if it brought the entity closer to any anchor.
      for (var anchor : anchors(entity))
        if (entity.position().distanceToSqr(anchor) + 1.0E-8 <
            state.moveStart.distanceToSqr(anchor)) {
          entity.setPos(state.moveStart);
          break;
        }
      state.moveStart = null;
    }
    // Keeps expected current so teleported does not mistake this move for a jump.
    state.expected = entity.position();
  }

  public static void register(IEventBus bus) {
    DATA.register(bus);
    NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event) -> {
      var entity = event.getEntity();
      if (entity.level().isClientSide()) return;
      var state = TARGETS.get(entity);
      if (state == null || discontinuity(entity, state)) return;
      // Projectile velocity is constrained before the tick moves it. The removed part is stored so
      // the Post listener can add it back.
      if (entity instanceof Projectile && !anchors(entity).isEmpty()) {
        Vec3 velocity = entity.getDeltaMovement();
        Vec3 result = constrain(entity, velocity);
        state.projectileCorrection = velocity.subtract(result);
        state.projectileEnd = entity.position().add(result);
        entity.setDeltaMovement(result);
      }
    });
    NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
      var entity = event.getEntity();
      if (entity.level().isClientSide()) return;
      var state = TARGETS.get(entity);
      if (state == null) return;
      if (entity instanceof Projectile) {
        // Restores the removed velocity part, so the next tick constrains the full velocity again
        // from the new position.
        entity.setDeltaMovement(entity.getDeltaMovement().add(state.projectileCorrection));
        state.projectileCorrection = Vec3.ZERO;
        state.projectileEnd = null;
        state.expected = entity.position();
      } else if (discontinuity(entity, state)) return;
      updateRunning(entity, state);
    });
    NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
      // A copy is iterated because release removes entries from TARGETS. Entities that are removed
      // or dead lose their links here.
      for (var entity : List.copyOf(TARGETS.keySet())) {
        if (entity.level().getServer() != event.getServer()) continue;
        var state = TARGETS.get(entity);
        if (state == null) continue;
        if (!entity.isRemoved() && entity.isAlive()) updateRunning(entity, state);
        else release(entity);
      }
    });
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
        release(event.getEntity()));
    NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
      for (var entity : List.copyOf(TARGETS.keySet()))
        if (entity.level().getServer() == event.getServer()) release(entity);
    });
  }

  private static void updateRunning(Entity entity, Tracked state) {
    // For players, a blocked horizontal part of the latest client move intent also counts as an
    // attempt.
    if (entity instanceof ServerPlayer player && !anchors(entity).isEmpty()) {
      Vec3 intent = player.getLastClientMoveIntent();
      if (intent.subtract(project(entity.position(), intent, anchors(entity)))
          .horizontalDistanceSqr() > 1.0E-8) state.attempted = entity.tickCount;
    }
    // True on the tick of an attempt and the next one: attempted 500 gives true at ticks 500 and
    // 501 and false at 502.
    boolean value = !anchors(entity).isEmpty() && entity.tickCount - state.attempted <= 1;
    if (running(entity) != value) entity.setData(RUNNING, value);
  }
}
