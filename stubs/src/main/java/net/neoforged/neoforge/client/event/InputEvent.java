// Stand-in for NeoForge's InputEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;

public class InputEvent {
    /** Posted when the attack, use or pick-block key is used; cancelling stops the action. */
    public static class InteractionKeyMappingTriggered {
        private final int button;
        private final InteractionHand hand;
        private boolean canceled;
        private boolean swingHand = true;

        /** @param button 0 attack, 1 use, 2 pick block */
        public InteractionKeyMappingTriggered(int button, InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public boolean isPickBlock() { return button == 2; }
        public InteractionHand getHand() { return hand; }
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }
        public boolean shouldSwingHand() { return swingHand; }
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
    }

    /** Posted when the mouse wheel turns; cancelling stops the game from using it. */
    public static class MouseScrollingEvent {
        private final double scrollDeltaX;
        private final double scrollDeltaY;
        private boolean canceled;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }
        public double getScrollDeltaY() { return scrollDeltaY; }
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }
    }
}
