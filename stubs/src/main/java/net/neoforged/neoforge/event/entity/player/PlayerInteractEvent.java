// Stand-in for NeoForge's PlayerInteractEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.player;

/**
 * As with PlayerEvent here, the nested classes neither extend this class nor share its members, so
 * only EntityInteract and RightClickItem offer getItemStack(), which NeoForge gives every
 * interaction event.
 */
public class PlayerInteractEvent {
    /** A player interaction (EntityInteract); cancelling stops it. */
    public static class EntityInteract {
        private final net.minecraft.world.entity.player.Player entity;
        private final net.minecraft.world.InteractionHand hand;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        /**
         * This constructor leaves target null, so getTarget() then returns null, while NeoForge's
         * EntityInteract always carries its target.
         */
        public EntityInteract(net.minecraft.world.entity.player.Player entity, net.minecraft.world.InteractionHand hand) {
            this.entity = entity;
            this.hand = hand;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.world.InteractionHand getHand() { return hand; }

        private net.minecraft.world.entity.Entity target;
        private net.minecraft.world.InteractionResult cancellationResult = net.minecraft.world.InteractionResult.PASS;

        /** The player interacts with {@code target} using the item in {@code hand}. */
        public EntityInteract(net.minecraft.world.entity.player.Player entity, net.minecraft.world.InteractionHand hand, net.minecraft.world.entity.Entity target) {
            this(entity, hand);
            this.target = target;
        }

        public net.minecraft.world.entity.Entity getTarget() { return target; }
        public net.minecraft.world.item.ItemStack getItemStack() { return entity.getItemInHand(hand); }
        public net.minecraft.world.InteractionResult getCancellationResult() { return cancellationResult; }
        public void setCancellationResult(net.minecraft.world.InteractionResult result) { this.cancellationResult = result; }
    }
    /** A player interaction (EntityInteractSpecific); cancelling stops it. */
    public static class EntityInteractSpecific {
        private final net.minecraft.world.entity.player.Player entity;
        private final net.minecraft.world.InteractionHand hand;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        /**
         * Unlike NeoForge, this stub has no target entity or local hit position, only player and
         * hand.
         */
        public EntityInteractSpecific(net.minecraft.world.entity.player.Player entity, net.minecraft.world.InteractionHand hand) {
            this.entity = entity;
            this.hand = hand;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.world.InteractionHand getHand() { return hand; }
    }
    /** A player interaction (LeftClickBlock); cancelling stops it. */
    public static class LeftClickBlock {
        private final net.minecraft.world.entity.player.Player entity;
        private final net.minecraft.world.InteractionHand hand;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        /**
         * NeoForge also gives the block position and face; this stub keeps only player and hand.
         */
        public LeftClickBlock(net.minecraft.world.entity.player.Player entity, net.minecraft.world.InteractionHand hand) {
            this.entity = entity;
            this.hand = hand;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.world.InteractionHand getHand() { return hand; }
    }
    /** A player interaction (RightClickBlock); cancelling stops it. */
    public static class RightClickBlock {
        private final net.minecraft.world.entity.player.Player entity;
        private final net.minecraft.world.InteractionHand hand;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        /**
         * NeoForge also gives the block position and hit result; this stub has neither.
         */
        public RightClickBlock(net.minecraft.world.entity.player.Player entity, net.minecraft.world.InteractionHand hand) {
            this.entity = entity;
            this.hand = hand;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.world.InteractionHand getHand() { return hand; }
    }
    /** A player interaction (RightClickItem); cancelling stops it. */
    public static class RightClickItem {
        private final net.minecraft.world.entity.player.Player entity;
        private final net.minecraft.world.InteractionHand hand;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        public RightClickItem(net.minecraft.world.entity.player.Player entity, net.minecraft.world.InteractionHand hand) {
            this.entity = entity;
            this.hand = hand;
        }

        public net.minecraft.world.entity.player.Player getEntity() { return entity; }
        public net.minecraft.world.InteractionHand getHand() { return hand; }

        private net.minecraft.world.InteractionResult cancellationResult = net.minecraft.world.InteractionResult.PASS;

        /** The stack in the used hand. */
        public net.minecraft.world.item.ItemStack getItemStack() { return entity.getItemInHand(hand); }

        /** The player's level. */
        public net.minecraft.world.level.Level getLevel() { return entity.level(); }

        /** The result the use reports when the event is cancelled. */
        public net.minecraft.world.InteractionResult getCancellationResult() { return cancellationResult; }

        public void setCancellationResult(net.minecraft.world.InteractionResult result) { this.cancellationResult = result; }
    }
}
