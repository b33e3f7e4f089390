/*
 * Hands a player's Stockpile to a mob acting as a relay, lets the reserve build in that mob over
 * time, and lets a nearby player take it back once it is full. deposit moves ownership in the
 * world-wide chain stored on the overworld, records the relay start time and the mob's prior
 * invulnerability, and swaps the giver's powers for embers. active, ready and reserve read that
 * state. retrieve and the tick listener undo it. The event listeners registered by register keep
 * owning mobs alive and unhurt, clean up relays whose chain ownership has moved, and push the
 * current reserve into the mob's Stockpile value once per second.
 */
package net.fenvilia.power.stockpile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.registry.FenviliaRegistries;

public final class StockpileRelay {
    public static final String RETRIEVE = "fenvilia:effect/special_power/one_for_all/from_mob_transfer";
    private StockpileRelay() {}

    /**
     * A mob counts as a relay only while its start time is recorded and non-negative and the chain
     * still names it as owner.
     */
    public static boolean active(LivingEntity e) {
        return e.level() instanceof ServerLevel level && e.hasData(StockpileData.RELAY_STARTED) && e.getData(StockpileData.RELAY_STARTED) >= 0 && StockpileData.chain(level).ownedBy(e.getUUID());
    }

    // Stockpile held by the relay mob: starts at 100 and grows one point every 24 ticks, capped at the maximum.
    public static int reserve(long elapsed, int maximum) {
        // Negative elapsed time counts as zero, and a maximum below 100 wins over the base. For
        // example, 240 ticks gives 100 + 10 = 110.
        return (int)Math.min(maximum, 100 + Math.max(0L, elapsed) / 24L);
    }

    /**
     * Because reserve is capped at the chain's stockpile, this is true only once the cap is
     * reached; with a stockpile of 500 that takes (500 − 100) × 24 = 9600 ticks.
     */
    public static boolean ready(LivingEntity e) {
        return active(e) && reserve(e.level().getGameTime() - e.getData(StockpileData.RELAY_STARTED), StockpileData.chain((ServerLevel)e.level()).stockpile()) >= StockpileData.chain((ServerLevel)e.level()).stockpile();
    }

    public static boolean deposit(Player giver, LivingEntity target) {
        // The giver must own the chain, have tolerance_level of at least 100, and target a living
        // Mob in the same level.
        if (!(target instanceof Mob mob) || giver.level() != target.level() || !target.isAlive() || !StockpileData.owns(giver) || StockpileService.get(giver, "tolerance_level") < 100) return false;
        ServerLevel level = (ServerLevel)giver.level();
        StockpileChain before = StockpileData.chain(level);
        int first = PlayerAttachments.get(giver, StockpileService.slotKey(1));
        // An unregistered id in the first slot is passed to the transfer as 0.
        if (FenviliaRegistries.SPECIAL_POWERS.get(first).isEmpty()) first = 0;
        StockpileChain after = before.transfer(giver.getUUID(), target.getUUID(), first);
        // The chain is always written to the overworld, wherever the transfer happens.
        level.getServer().overworld().setData(StockpileData.CHAIN, after);
        target.setData(StockpileData.RELAY_STARTED, level.getGameTime());
        // The mob's own invulnerability is saved so that retrieve and the tick cleanup can restore
        // it.
        target.setData(StockpileData.RELAY_INVULNERABLE, target.isInvulnerable());
        target.setInvulnerable(true);
        mob.setPersistenceRequired();
        // Embers are built from the chain as it was before the transfer, together with the giver's
        // current stockpile.
        giver.setData(StockpileData.EMBERS, StockpileEmbers.from(before, StockpileService.get(giver, "stockpile")));
        // Every one of the 13 slots holding the chain power is turned into embers.
        for (int slot = 1; slot <= 13; slot++) if (PlayerAttachments.<Integer>get(giver, StockpileService.slotKey(slot)) == StockpileChain.POWER) GeneticPowers.replaceSpecialPower(giver, slot, StockpileChain.EMBERS);
        if (StockpileData.embers(giver).functional()) GeneticPowers.setPower(giver, "fenvilia:special_power/one_for_all", true);
        StockpileService.set(giver, "activated", 0);
        StockpileService.maintain(giver);
        StockpileService.prepare(mob);
        // The relay mob carries the chain power in slot 3.
        GeneticPowers.replaceSpecialPower(mob, 3, StockpileChain.POWER);
        StockpileService.maintain(mob);
        if (giver instanceof ServerPlayer player) player.sendOverlayMessage(Component.literal("Stockpile is building within the target."));
        return true;
    }

    public static boolean retrieve(Player player, LivingEntity mob, int slot) {
        // The player must be within 4 blocks (16 squared), the relay must be full, the slot must
        // be 1 to 3, and 2 genetic points are required; slots 1 and 2 must also be empty, while
        // slot 3 is exempt.
        if (player.level() != mob.level() || player.distanceToSqr(mob) > 16 || !ready(mob) || slot < 1 || slot > 3 || PlayerAttachments.<Integer>get(player, "fenvilia:genetic/points") < 2 || (slot < 3 && PlayerAttachments.<Integer>get(player, StockpileService.slotKey(slot)) != 0)) return false;
        // Points are charged only after assign succeeds, so a failed assignment costs nothing.
        if (!StockpileService.assign(player, slot, true)) return false;
        PlayerAttachments.set(player, "fenvilia:genetic/points", PlayerAttachments.<Integer>get(player, "fenvilia:genetic/points") - 2);
        mob.setInvulnerable(mob.getData(StockpileData.RELAY_INVULNERABLE));
        // Removing the start time makes active false for this mob from here on.
        mob.removeData(StockpileData.RELAY_STARTED);
        GeneticPowers.setPower(player, RETRIEVE, false);
        return true;
    }

    public static void refresh(Player player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // The inflated box is a cube, so the distance check trims it to a 4-block sphere.
        boolean available = !level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(4), mob -> player.distanceToSqr(mob) <= 16 && ready(mob)).isEmpty();
        if (available) GeneticPowers.giveBase(player);
        GeneticPowers.setPower(player, RETRIEVE, available);
    }

    public static void register() {
        // Death is cancelled at 1 health for active relays and for any mob owning the chain.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> { if (active(event.getEntity()) || event.getEntity() instanceof Mob && StockpileData.owns(event.getEntity())) { event.getEntity().setHealth(1); event.setCanceled(true); } });
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> { if (event.getEntity() instanceof Mob && StockpileData.owns(event.getEntity())) event.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof LivingEntity entity) || !(entity.level() instanceof ServerLevel level)) return;
            // Runs every tick, before the once-per-second gate, so a relay whose chain ownership
            // has moved loses its relay state and gets its saved invulnerability back.
            if (entity.hasData(StockpileData.RELAY_STARTED) && !active(entity)) { entity.setInvulnerable(entity.getData(StockpileData.RELAY_INVULNERABLE)); entity.removeData(StockpileData.RELAY_STARTED); }
            if (entity.tickCount % 20 != 0) return;
            // Invulnerability is reasserted and the mob's stockpile is set to the current reserve.
            if (active(entity)) { entity.setInvulnerable(true); StockpileService.set(entity, "stockpile", reserve(level.getGameTime() - entity.getData(StockpileData.RELAY_STARTED), StockpileData.chain(level).stockpile())); }
            if (entity instanceof Player player) refresh(player);
        });
    }
}
