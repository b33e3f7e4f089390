// Stand-in for NeoForge's PlayerTickEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    private final net.minecraft.world.entity.player.Player entity;

    public PlayerTickEvent(net.minecraft.world.entity.player.Player entity) {
        this.entity = entity;
    }

    /** The ticking player. */
    public net.minecraft.world.entity.player.Player getEntity() { return entity; }

    /** Posted after the player ticked. */
    public static class Post extends PlayerTickEvent {
        public Post(net.minecraft.world.entity.player.Player entity) {
            super(entity);
        }
    }

    /** Posted before the player ticks. */
    public static class Pre extends PlayerTickEvent {
        public Pre(net.minecraft.world.entity.player.Player entity) {
            super(entity);
        }
    }
}
