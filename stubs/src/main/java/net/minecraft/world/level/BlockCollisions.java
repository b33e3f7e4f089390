// Stand-in for Minecraft's BlockCollisions: only the members Fenvilia uses.
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Walks the blocks whose collision shapes meet an area, giving one result per such block. */
public class BlockCollisions<T> implements Iterator<T> {
    private final CollisionGetter getter;
    private final AABB area;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private int x, y, z;
    private T next;

    /**
     * The game shapes each block's collision by the entity's collision context and, with
     * onlySuffocating, keeps only suffocating blocks; this stub ignores both arguments.
     */
    public BlockCollisions(CollisionGetter getter, Entity entity, AABB area, boolean onlySuffocating,
                           BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result) {
        this.getter = getter;
        this.area = area;
        this.result = result;
        minX = (int) Math.floor(area.minX - 1.0E-7);
        minY = (int) Math.floor(area.minY - 1.0E-7);
        minZ = (int) Math.floor(area.minZ - 1.0E-7);
        maxX = (int) Math.floor(area.maxX + 1.0E-7);
        maxY = (int) Math.floor(area.maxY + 1.0E-7);
        maxZ = (int) Math.floor(area.maxZ + 1.0E-7);
        x = minX;
        y = minY;
        z = minZ;
    }

    private T advance() {
        while (y <= maxY) {
            pos.set(x, y, z);
            if (++x > maxX) {
                x = minX;
                if (++z > maxZ) {
                    z = minZ;
                    y++;
                }
            }
            VoxelShape shape = getter.getBlockState(pos).getCollisionShape(getter, pos).move(pos.getX(), pos.getY(), pos.getZ());
            if (shape.toAabbs().stream().anyMatch(area::intersects)) return result.apply(pos, shape);
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (next == null) next = advance();
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        T out = next;
        next = null;
        return out;
    }
}
