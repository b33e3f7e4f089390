// Stand-in for Minecraft's TeleportTransition: only the members Fenvilia uses.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where an entity is teleported to, and what runs after it arrives. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        PostTeleportTransition postTeleportTransition) {
    /** Nothing runs after arrival. */
    public static final PostTeleportTransition DO_NOTHING = entity -> {
    };

    /** Runs after an entity arrives. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }
}
