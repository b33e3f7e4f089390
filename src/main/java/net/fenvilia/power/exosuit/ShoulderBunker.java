/*
 * Finds the world-space muzzle point of the Mark VI shoulder launcher. The missile count from the
 * chest item picks one of three slot offsets in model pixels, which the body yaw turns into a
 * world position. A clip from a fixed shoulder point to that position keeps the muzzle outside
 * blocks.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Mark VI shoulder muzzle origins. */
public final class ShoulderBunker {
    public static final int OPEN_TICKS = 18;

    private ShoulderBunker() {
    }

    public static boolean worn(LivingEntity entity) {
        return entity != null && SuitModels.mark6(entity.getItemBySlot(EquipmentSlot.CHEST));
    }

    public static Vec3 origin(LivingEntity entity) {
        // A count of 3 or more picks slot 2, a count of 1 picks slot 0, and 0 is clamped to slot
        // 0.
        int slot = Math.clamp(WristMissiles.count(entity.getItemBySlot(EquipmentSlot.CHEST), true) - 1, 0, 2);
        double angle = Math.toRadians(new double[]{6, -6, 0}[slot]);
        // Model offsets in pixels (1/16 block), rotated by the body yaw.
        double x = new double[]{5.5, 7, 6.25}[slot] + 1.25 - Math.sin(angle) * 2.54;
        double y = 26.85 + (slot < 2 ? 2 : 1);
        double z = 2.54 * Math.cos(angle) - 0.65 + (slot == 2 ? 0.3 : 0);
        double yaw = Math.toRadians(entity.yBodyRot);
        var left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        var forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        var shoulder = entity.position().add(left.scale(0.4D)).add(0, 1.5D, 0);
        var end = entity.position().add(left.scale(x / 16D)).add(forward.scale(z / 16D)).add(0, y / 16D, 0);
        var hit = entity.level().clip(new ClipContext(shoulder, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // On a block hit, backs off 0.01 toward the shoulder.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation().subtract(end.subtract(shoulder).normalize().scale(0.01D));
    }
}
