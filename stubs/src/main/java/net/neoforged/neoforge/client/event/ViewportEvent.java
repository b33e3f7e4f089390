// Stand-in for NeoForge's ViewportEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    /** Posted when the field of view is computed; listeners may change it. */
    public static class ComputeFov {
        private final double partialTick;
        private final boolean usedConfiguredFov;
        private double fov;

        public ComputeFov(double partialTick, double fov, boolean usedConfiguredFov) {
            this.partialTick = partialTick;
            this.fov = fov;
            this.usedConfiguredFov = usedConfiguredFov;
        }

        public double getPartialTick() { return partialTick; }
        public double getFOV() { return fov; }
        public void setFOV(double fov) { this.fov = fov; }
        public boolean usedConfiguredFov() { return usedConfiguredFov; }
    }
}
