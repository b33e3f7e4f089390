// Stand-in for Minecraft's ServerExplosion: only the members Fenvilia uses.
package net.minecraft.world.level;

public class ServerExplosion implements net.minecraft.world.level.Explosion {
    /** The share (0 to 1) of points spread over the entity's box from which {@code center} can be seen past solid blocks. */
    public static float getSeenPercent(net.minecraft.world.phys.Vec3 center, net.minecraft.world.entity.Entity entity) {
        net.minecraft.world.phys.AABB box = entity.getBoundingBox();
        int seen = 0, total = 0;
        for (int ix = 0; ix <= 2; ix++) for (int iy = 0; iy <= 2; iy++) for (int iz = 0; iz <= 2; iz++) {
            net.minecraft.world.phys.Vec3 point = new net.minecraft.world.phys.Vec3(
                    box.minX + (box.maxX - box.minX) * ix / 2.0, box.minY + (box.maxY - box.minY) * iy / 2.0, box.minZ + (box.maxZ - box.minZ) * iz / 2.0);
            total++;
            if (entity.level().clip(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType()
                    == net.minecraft.world.phys.HitResult.Type.MISS) seen++;
        }
        return (float) seen / total;
    }

}
