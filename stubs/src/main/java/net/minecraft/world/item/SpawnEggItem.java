// Stand-in for Minecraft's SpawnEggItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class SpawnEggItem extends net.minecraft.world.item.Item {
    /** The type the egg spawns; null for none. */
    private final net.minecraft.world.entity.EntityType<?> type;

    public SpawnEggItem(Item.Properties properties) {
        this(null, properties);
    }

    /** An egg that spawns {@code type}. */
    public SpawnEggItem(net.minecraft.world.entity.EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    /**
     * Used on a block, the egg spawns its type there (a block with no collision shape) or beside
     * the face used on, for the spawn item use reason; an egg is used up when the entity spawned.
     */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        if (!(context.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return net.minecraft.world.InteractionResult.SUCCESS;
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        // Unlike Minecraft's, this stub does not set a spawner's entity type when used on one.
        net.minecraft.core.BlockPos spawnAt = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() ? pos : pos.relative(context.getClickedFace());
        if (type != null && type.spawn(level, spawnAt, net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE) != null) {
            context.getItemInHand().consume(1, context.getPlayer());
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
