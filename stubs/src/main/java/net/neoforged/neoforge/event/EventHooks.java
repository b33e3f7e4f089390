// Stand-in for NeoForge's EventHooks: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class EventHooks {
    /**
     * Whether the player gets drops from the block: blocks that need no tool always drop, others
     * need the held item to be the right tool (the stand-in's items name no tool), then listeners
     * of PlayerEvent.HarvestCheck may change the answer.
     */
    public static boolean doPlayerHarvestCheck(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.block.state.BlockState state,
                                               net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        boolean success = player.hasCorrectToolForDrops(state);
        // Level and pos are not passed on, so listeners cannot read them here; NeoForge's
        // HarvestCheck carries both.
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.HarvestCheck(player, state, success)).canHarvest();
    }

    /** Posts that the teleport command is about to move {@code entity} to x, y, z; cancelled means it stays. */
    public static net.neoforged.neoforge.event.entity.EntityTeleportEvent.TeleportCommand onEntityTeleportCommand(
            net.minecraft.world.entity.Entity entity, double x, double y, double z) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTeleportEvent.TeleportCommand(entity, x, y, z));
    }

    /**
     * Finishes a mob's spawn in {@code level} for {@code reason}: NeoForge's finalize-spawn event is
     * posted (cancelling it skips the mob's own spawn setup, which the stand-in's mobs have none of).
     * The caller adds the mob unless the event called the spawn off.
     */
    public static net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent finalizeMobSpawn(net.minecraft.world.entity.Mob mob,
            net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.EntitySpawnReason reason) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent(mob, level, reason));
    }

    /** Posts that the player's item broke while used. */
    public static void onPlayerDestroyItem(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack original,
                                           net.minecraft.world.InteractionHand hand) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent(player, original, hand));
    }

    /** Posts that the player crafted {@code crafted} from the grid. */
    public static void firePlayerCraftingEvent(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack crafted, net.minecraft.world.Container grid) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.ItemCraftedEvent(player, crafted, grid));
    }
    /** Posts a ProjectileImpactEvent on the game bus; true when a listener cancelled the impact. */
    public static boolean onProjectileImpact(net.minecraft.world.entity.projectile.Projectile projectile, net.minecraft.world.phys.HitResult hit) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.ProjectileImpactEvent(projectile, hit)).isCanceled();
    }

    /**
     * Whether {@code entity} may change terrain in {@code level}. No listener can answer in the
     * stand-in, so the mob-griefing game rule decides.
     */
    public static boolean canEntityGrief(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity entity) {
        return level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.MOB_GRIEFING);
    }

}
