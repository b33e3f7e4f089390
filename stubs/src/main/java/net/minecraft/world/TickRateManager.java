// Stand-in for Minecraft's TickRateManager: only the members Fenvilia uses.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

/** The tick rate and freeze state of a level. */
public class TickRateManager {
    private boolean frozen;

    /** Whether the level is frozen for the entity: players keep ticking. */
    public boolean isEntityFrozen(Entity entity) {
        // Nothing sets frozen in this stub, so this is always false; Minecraft freezes non-players
        // under /tick freeze.
        return frozen && !(entity instanceof net.minecraft.world.entity.player.Player);
    }
}
