// Stand-in for Minecraft's CollisionContext: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

/** Who a shape is asked for (an entity, or nothing). */
public class CollisionContext {
    protected final net.minecraft.world.entity.Entity entity;

    protected CollisionContext(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    /** The context of an entity (or of nothing, when null). */
    public static CollisionContext of(net.minecraft.world.entity.Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /** Whether the entity's feet are above the top of {@code shape} placed at {@code pos}. */
    public boolean isAbove(VoxelShape shape, net.minecraft.core.BlockPos pos, boolean canAscend) {
        return entity != null && !shape.isEmpty()
                && entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5;
    }
}
