// Stand-in for NeoForge's PlayerEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/**
 * Unlike NeoForge, where each of these nested events extends PlayerEvent, here they are unrelated
 * classes and PlayerEvent itself has no members, so a handler cannot take them as one PlayerEvent
 * type.
 */
public class PlayerEvent {
    public static class Clone {
        private final net.minecraft.world.entity.player.Player entity;
        /**
         * The original player and the death flag are stored, but no getter returns them, unlike
         * NeoForge's getOriginal() and isWasDeath().
         */
        private final net.minecraft.world.entity.player.Player original;
        private final boolean wasDeath;

        /** A player entity replacing {@code original}, after death or on leaving the End. */
        public Clone(net.minecraft.world.entity.player.Player entity, net.minecraft.world.entity.player.Player original, boolean wasDeath) {
            this.entity = entity;
            this.original = original;
            this.wasDeath = wasDeath;
        }

        /** The new player entity. */
        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
    }
    /** Whether a player can harvest the block they mine; listeners may change the answer. */
    public static class HarvestCheck {
        private final net.minecraft.world.entity.player.Player entity;
        private final net.minecraft.world.level.block.state.BlockState targetBlock;
        private boolean canHarvest;

        public HarvestCheck(net.minecraft.world.entity.player.Player entity, net.minecraft.world.level.block.state.BlockState targetBlock, boolean canHarvest) {
            this.entity = entity;
            this.targetBlock = targetBlock;
            this.canHarvest = canHarvest;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.world.level.block.state.BlockState getTargetBlock() { return targetBlock; }
        public boolean canHarvest() { return canHarvest; }
        public void setCanHarvest(boolean canHarvest) { this.canHarvest = canHarvest; }
    }
    public static class PlayerChangedDimensionEvent {
        private final net.minecraft.world.entity.player.Player entity;
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from;
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> to;

        public PlayerChangedDimensionEvent(net.minecraft.world.entity.player.Player entity, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> to) {
            this.entity = entity;
            this.from = from;
            this.to = to;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getFrom() { return from; }
        public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getTo() { return to; }
    }
    public static class PlayerLoggedInEvent {
        private final net.minecraft.world.entity.player.Player entity;

        /** A player joining the server. */
        public PlayerLoggedInEvent(net.minecraft.world.entity.player.Player entity) {
            this.entity = entity;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
    }
    public static class PlayerLoggedOutEvent {
        private final Player entity;

        /** A player leaving the server. */
        public PlayerLoggedOutEvent(Player entity) {
            this.entity = entity;
        }

        public Player getEntity() { return entity; }
    }
    /** A player respawned, after death or after leaving the End. */
    public static class PlayerRespawnEvent {
        private final net.minecraft.world.entity.player.Player entity;
        private final boolean endConquered;

        public PlayerRespawnEvent(net.minecraft.world.entity.player.Player entity, boolean endConquered) {
            this.entity = entity;
            this.endConquered = endConquered;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public boolean isEndConquered() { return endConquered; }
    }
    /** A player starts receiving updates about another entity. */
    public static class StartTracking {
        private final Player entity;
        private final net.minecraft.world.entity.Entity target;

        public StartTracking(Player entity, net.minecraft.world.entity.Entity target) {
            this.entity = entity;
            this.target = target;
        }

        /** The tracking player. */
        public Player getEntity() { return entity; }

        /** The entity now tracked. */
        public net.minecraft.world.entity.Entity getTarget() { return target; }
    }
    /** A player crafted an item. */
    public static class ItemCraftedEvent {
        private final net.minecraft.world.entity.player.Player entity;
        /**
         * The crafted stack is stored with no getter here, where NeoForge offers getCrafting().
         */
        private final net.minecraft.world.item.ItemStack crafting;
        private final net.minecraft.world.Container craftMatrix;

        public ItemCraftedEvent(net.minecraft.world.entity.player.Player entity, net.minecraft.world.item.ItemStack crafting, net.minecraft.world.Container craftMatrix) {
            this.entity = entity;
            this.crafting = crafting;
            this.craftMatrix = craftMatrix;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.world.Container getInventory() { return craftMatrix; }
    }
}
