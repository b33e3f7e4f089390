// Stand-in for Minecraft's GameEvent: only the members Fenvilia uses.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    private static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<GameEvent>> REGISTRY =
            net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("game_event"));

    public static final net.minecraft.core.Holder.Reference<GameEvent> EXPLODE = register("explode");
    public static final net.minecraft.core.Holder.Reference<GameEvent> BLOCK_DESTROY = register("block_destroy");
    public static final net.minecraft.core.Holder.Reference<GameEvent> BLOCK_PLACE = register("block_place");
    public static final net.minecraft.core.Holder.Reference<GameEvent> FLAP = register("flap");
    public static final net.minecraft.core.Holder.Reference<GameEvent> HIT_GROUND = register("hit_ground");
    public static final net.minecraft.core.Holder.Reference<GameEvent> STEP = register("step");
    public static final net.minecraft.core.Holder.Reference<GameEvent> SWIM = register("swim");

    /** A vanilla game event known by its id. */
    private static net.minecraft.core.Holder.Reference<GameEvent> register(String name) {
        // The holder is made directly and joins no registry, and the event has no notification
        // radius, unlike Minecraft, which registers each game event and gives it a radius.
        return new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(REGISTRY,
                net.minecraft.resources.Identifier.withDefaultNamespace(name)), new GameEvent());
    }

    /** Who caused a game event and which block state it affected (each may be null). */
    public record Context(net.minecraft.world.entity.Entity sourceEntity, net.minecraft.world.level.block.state.BlockState affectedState) {
        public static Context of(net.minecraft.world.entity.Entity sourceEntity, net.minecraft.world.level.block.state.BlockState affectedState) {
            return new Context(sourceEntity, affectedState);
        }
    }
}
