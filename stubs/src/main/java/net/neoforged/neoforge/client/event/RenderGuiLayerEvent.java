// Stand-in for NeoForge's RenderGuiLayerEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.Identifier;

public class RenderGuiLayerEvent {
    /** Posted before a HUD layer is drawn; cancelling skips it. */
    public static class Pre {
        private final Identifier name;
        private boolean canceled;

        public Pre(Identifier name) {
            this.name = name;
        }

        public Identifier getName() { return name; }
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }
    }
}
