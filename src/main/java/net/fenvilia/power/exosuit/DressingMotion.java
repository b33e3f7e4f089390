/*
 * Keeps a per-entity record of a suit dressing or undressing animation (start time, duration,
 * direction, station, facing and copied parts) as a synced attachment, and derives each model's
 * animation length and hold position from it. begin writes the record, completed schedules it to
 * be cleared four ticks later, and clear empties it at once. A player tick listener pins active
 * players to the station's facing, keeps the helmet mask open while dressing, and on the server
 * clears records whose finish time has passed.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.power.AbilityLookup;

/** Dressing-animation state attached to the entity and synced to clients. */
public final class DressingMotion {
    /** Default dressing duration in ticks. */
    public static final int TICKS = 1020;
    public static final int HEAVY_TICKS = TICKS;

    public record View(long began, int duration, boolean removing, BlockPos station, float yaw,
                       List<ItemStack> parts) {
        public static final View EMPTY = new View(0L, 0, false, BlockPos.ZERO, 0f, List.of());
        public static final Codec<View> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("began").forGetter(View::began),
            Codec.INT.fieldOf("duration").forGetter(View::duration),
            Codec.BOOL.fieldOf("removing").forGetter(View::removing),
            BlockPos.CODEC.fieldOf("station").forGetter(View::station),
            Codec.FLOAT.fieldOf("yaw").forGetter(View::yaw),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("parts").forGetter(View::parts)
        ).apply(i, View::new));

        /**
         * A view is active only with a positive duration and exactly four parts, so EMPTY is never
         * active.
         */
        public boolean active() { return duration > 0 && parts.size() == 4; }
        public boolean heavy() { return parts.stream().anyMatch(SuitModels::heavy); }
        public boolean mark4() {
            return parts.stream().anyMatch(part -> {
                var data = part.get(SuitParts.DATA.get());
                return data != null && data.model().equals(AssemblyDefinitions.MARK4);
            });
        }
        public boolean mark5() {
            return parts.stream().anyMatch(part -> {
                var data = part.get(SuitParts.DATA.get());
                return data != null && data.model().equals(AssemblyDefinitions.MARK5);
            });
        }
        public boolean mark6() { return parts.stream().anyMatch(SuitModels::mark6); }
        /** Animation length in seconds for the suit model being dressed. */
        public double length() { return mark6() ? 26.0 : mark5() ? 20.0 : mark4() ? 18.0 : 51.0; }

        /** Position the entity is held at while dressing. */
        public Vec3 center() {
            // Mark5 stands 0.65 blocks from the station's bottom centre toward the horizontal
            // facing of the yaw; for example, yaw 0 faces south and gives z + 0.65.
            if (mark5()) {
                Vec3 base = Vec3.atBottomCenterOf(station);
                return base.add(Direction.fromYRot(yaw).getStepX() * 0.65, 0, Direction.fromYRot(yaw).getStepZ() * 0.65);
            }
            // Mark4 uses the station block's corner at +1, +1, which is the centre of the circular
            // Platform-II shape when the station is its anchor; every other model stands one block
            // above the station's bottom centre.
            return mark4() ? new Vec3(station.getX() + 1, station.getY() + 0.125, station.getZ() + 1)
                : Vec3.atBottomCenterOf(station).add(0, 1, 0);
        }
        public double seconds(double time) {
            // The Math.max(1, duration) guard avoids division by zero. Example: began 100,
            // duration 1020, time 355 gives progress 0.25, or 12.75 of 51 seconds, and 38.25
            // seconds when removing, which plays the animation backwards.
            double progress = Math.clamp((time - began) / Math.max(1, duration), 0, 1);
            return (removing ? 1 - progress : progress) * length();
        }
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    public static final Supplier<AttachmentType<View>> VIEW = TYPES.register("dressing_motion",
        () -> AttachmentType.builder(() -> View.EMPTY)
            .sync(ByteBufCodecs.fromCodecWithRegistries(View.CODEC))
            .build());
    /**
     * Game time at which each entity's finished view is to be cleared; weak keys do not keep the
     * entities alive.
     */
    private static final Map<LivingEntity, Long> FINISHING = new WeakHashMap<>();

    public static View view(LivingEntity entity) { return entity == null ? View.EMPTY : entity.getData(VIEW); }
    public static boolean active(LivingEntity entity) { return view(entity).active(); }

    public static void begin(LivingEntity entity, BlockPos station, int duration, boolean removing, float yaw,
                             List<ItemStack> parts) {
        // A new animation cancels any pending finish so that the old deadline cannot clear it.
        FINISHING.remove(entity);
        // The stacks are copied so later changes to the worn items do not alter the recorded view.
        entity.setData(VIEW, new View(entity.level().getGameTime(), duration, removing, station.immutable(), yaw,
            parts.stream().map(ItemStack::copy).toList()));
    }

    /** Keeps the view for a few more ticks after dressing finishes, then it is cleared. */
    public static void completed(LivingEntity entity) {
        FINISHING.put(entity, entity.level().getGameTime() + 4);
    }

    public static void clear(LivingEntity entity) {
        FINISHING.remove(entity);
        // Writes only when the view is active, so an inactive view is not replaced.
        if (active(entity)) entity.setData(VIEW, View.EMPTY);
    }

    /** Locks the entity's view, body and head rotation to the given yaw. */
    public static void align(LivingEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setXRot(0f);
        // Previous-tick rotations are set too, so rendering does not interpolate a turn.
        entity.yRotO = yaw;
        entity.xRotO = 0f;
        entity.setYBodyRot(yaw);
        entity.yBodyRotO = yaw;
        entity.setYHeadRot(yaw);
        entity.yHeadRotO = yaw;
    }

    public static void alignClient(LivingEntity entity) {
        var view = view(entity);
        if (!view.active() || view.mark6()) return;
        var target = view.center();
        // Entities that are already far from the platform are left where they are.
        if (entity.position().distanceToSqr(target) > 4.0) return;
        entity.setPos(target);
        // Matching the old position stops the jump from being drawn as a slide.
        entity.setOldPosAndRot();
        align(entity, view.yaw());
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        var events = NeoForge.EVENT_BUS;
        events.addListener((PlayerTickEvent.Pre event) -> {
            var player = event.getEntity();
            var view = view(player);
            // Mark6 views are never pinned; the client snaps both position and rotation, while the
            // server sets only rotation.
            if (view.active() && !view.mark6()) {
                if (player.level().isClientSide()) alignClient(player);
                else align(player, view.yaw());
            }
            // Keeps the helmet mask fully deployed while putting the suit on.
            if (view.active() && !view.removing() && SuitParts.maskOpen(player)) {
                var power = SuitModels.powerForPart(player, 0);
                var mask = power == null ? null : AbilityLookup.get(power, "mask");
                // The timer is forced to its maximum on every tick, so the mask animation cannot
                // run back while the view lasts.
                if (mask != null) mask.getAnimationTimer().set(mask.getAnimationTimer().max()).tick();
            }
            // Only the server clears views when their deadline arrives.
            if (player.level().isClientSide()) return;
            Long until = FINISHING.get(player);
            if (until != null && player.level().getGameTime() >= until) clear(player);
        });
        events.addListener((EntityLeaveLevelEvent event) -> {
            // An entity leaving a level on the server loses both its view and any pending
            // deadline.
            if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) clear(living);
        });
        // Drops pending finish times when the server stops.
        events.addListener((ServerStoppedEvent event) -> FINISHING.clear());
    }

    private DressingMotion() {}
}
