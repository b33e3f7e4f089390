// Stand-in for NeoForge's EntityEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityEvent {
    private final net.minecraft.world.entity.Entity entity;

    public EntityEvent(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }

    /** An entity's size being recomputed; listeners may set a new size. */
    public static class Size {
        /**
         * Size stands apart from EntityEvent in this stub, while in NeoForge it is a subclass that
         * also gives the pose and old size.
         */
        private final net.minecraft.world.entity.Entity entity;
        private net.minecraft.world.entity.EntityDimensions newSize;

        public Size(net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.EntityDimensions newSize) {
            this.entity = entity;
            this.newSize = newSize;
        }

        public net.minecraft.world.entity.Entity getEntity() { return entity; }
        public net.minecraft.world.entity.EntityDimensions getNewSize() { return newSize; }
        public void setNewSize(net.minecraft.world.entity.EntityDimensions size) { this.newSize = size; }
    }
}
