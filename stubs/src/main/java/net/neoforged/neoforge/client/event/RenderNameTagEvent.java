// Stand-in for NeoForge's RenderNameTagEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;

public class RenderNameTagEvent {
    /** Posted to decide whether an entity's name tag is drawn: TRUE forces it, FALSE hides it. */
    public static class CanRender {
        private final Entity entity;
        private TriState canRender = TriState.DEFAULT;

        public CanRender(Entity entity) {
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public TriState canRender() {
            return canRender;
        }

        public void setCanRender(TriState canRender) {
            this.canRender = canRender;
        }
    }
}
