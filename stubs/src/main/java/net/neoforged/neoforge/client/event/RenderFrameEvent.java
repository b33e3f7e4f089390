// Stand-in for NeoForge's RenderFrameEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;

public class RenderFrameEvent {
    /** Posted before a frame is drawn. */
    public static class Pre {
        private final DeltaTracker partialTick;

        public Pre(DeltaTracker partialTick) {
            this.partialTick = partialTick;
        }

        public DeltaTracker getPartialTick() {
            return partialTick;
        }
    }
}
