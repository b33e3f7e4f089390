// Stand-in for NeoForge's LivingEntityUseItemEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Finish {
        private final net.minecraft.world.entity.LivingEntity entity;
        private final net.minecraft.world.item.ItemStack item;
        private final int duration;
        /**
         * Never changed once built, since this stub has no setter, unlike NeoForge's Finish, which
         * has setResultStack for listeners to replace the result.
         */
        private net.minecraft.world.item.ItemStack result;

        /** Item use finished; {@code result} is what the entity holds afterwards, and listeners may replace it. */
        public Finish(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration, net.minecraft.world.item.ItemStack result) {
            this.entity = entity;
            this.item = item;
            this.duration = duration;
            this.result = result;
        }

        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
        /** A copy of the stack as it was before use. */
        public net.minecraft.world.item.ItemStack getItem() { return item; }
        public int getDuration() { return duration; }
        public net.minecraft.world.item.ItemStack getResultStack() { return result; }
    }
    /** Item use (start); cancelling stops it. */
    public static class Start {
        private final net.minecraft.world.entity.LivingEntity entity;
        private final net.minecraft.world.item.ItemStack item;
        /**
         * Start has no setDuration in this stub, unlike NeoForge, where each use event can change
         * the duration.
         */
        private int duration;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        public Start(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration) {
            this.entity = entity;
            this.item = item;
            this.duration = duration;
        }

        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
        public net.minecraft.world.item.ItemStack getItem() { return item; }
        public int getDuration() { return duration; }
    }
    /** Item use (stop); cancelling stops it. */
    public static class Stop {
        private final net.minecraft.world.entity.LivingEntity entity;
        private final net.minecraft.world.item.ItemStack item;
        /**
         * Stop likewise lacks the setDuration that NeoForge provides.
         */
        private int duration;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        public Stop(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration) {
            this.entity = entity;
            this.item = item;
            this.duration = duration;
        }

        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
        public net.minecraft.world.item.ItemStack getItem() { return item; }
        public int getDuration() { return duration; }
    }
    /** Item use (tick); cancelling stops it. */
    public static class Tick {
        private final net.minecraft.world.entity.LivingEntity entity;
        private final net.minecraft.world.item.ItemStack item;
        private int duration;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        public Tick(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration) {
            this.entity = entity;
            this.item = item;
            this.duration = duration;
        }

        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
        public net.minecraft.world.item.ItemStack getItem() { return item; }
        public int getDuration() { return duration; }
        public void setDuration(int duration) { this.duration = duration; }
    }
}
