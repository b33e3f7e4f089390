// Stand-in for Minecraft's Villager: takes a profession at a job site and trades.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * A villager. Jobless, it checks the blocks around it once a second: next to (within two blocks of)
 * a job site, the block of a point of interest that a profession may take, it takes that profession,
 * with the offers its trade set for level 1 gives. A player who uses a villager with trades opens
 * its merchant menu.
 */
public class Villager extends net.minecraft.world.entity.AgeableMob {
    private Holder<VillagerProfession> profession;
    /**
     * Profession and offers are not saved here, unlike Minecraft's villager.
     */
    private final java.util.List<MerchantOffer> offers = new java.util.ArrayList<>();
    private Player tradingPlayer;

    public Villager(net.minecraft.world.entity.EntityType<? extends Villager> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public java.util.List<MerchantOffer> getOffers() {
        return offers;
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player player) {
        tradingPlayer = player;
    }

    @Override
    public void tick() {
        super.tick();
        // Minecraft's villager claims job sites through its brain and the point-of-interest
        // manager, not by this scan.
        if (profession == null && tickCount % 20 == 0 && level() instanceof ServerLevel level) takeJob(level);
    }

    private void takeJob(ServerLevel level) {
        var pois = level.registryAccess().lookupOrThrow(Registries.POINT_OF_INTEREST_TYPE);
        for (BlockPos pos : BlockPos.betweenClosed(blockPosition().offset(-2, -1, -2), blockPosition().offset(2, 2, 2))) {
            var state = level.getBlockState(pos);
            for (Holder.Reference<PoiType> poi : pois.listElements().filter(poi -> poi.value().matchingStates().contains(state)).toList()) {
                for (Holder.Reference<VillagerProfession> job : level.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION).listElements().toList()) {
                    if (!job.value().acquirableJobSite().test(poi)) continue;
                    profession = job;
                    var tradeSet = job.value().tradeSetsByLevel().get(1);
                    if (tradeSet != null) level.registryAccess().lookupOrThrow(Registries.TRADE_SET).get(tradeSet)
                            .ifPresent(set -> offers.addAll(set.value().pick(getRandom())));
                    return;
                }
            }
        }
    }

    /** A grown villager with trades opens its merchant menu for the player, named for its profession. */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(Player player, net.minecraft.world.InteractionHand hand) {
        if (profession == null || offers.isEmpty() || isBaby() || tradingPlayer != null) return super.mobInteract(player, hand);
        if (!level().isClientSide()) {
            tradingPlayer = player;
            player.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inventory, p) -> new net.minecraft.world.inventory.MerchantMenu(id, inventory, this),
                    profession.value().name()));
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
