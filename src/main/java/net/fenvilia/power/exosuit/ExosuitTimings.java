/*
 * Shortens a planned action to at most 100 ticks for creative players; everyone else keeps the
 * full length.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.world.entity.player.Player;

public final class ExosuitTimings {
    public static int duration(Player player, int plannedTicks) {
        return player.isCreative() ? Math.min(plannedTicks, 100) : plannedTicks;
    }

    private ExosuitTimings() {}
}
