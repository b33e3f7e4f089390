// Stand-in for NeoForge's CalculatePlayerTurnEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

/** Posted when the mouse turns the player; listeners may change the sensitivity or smoothing. */
public class CalculatePlayerTurnEvent {
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(boolean cinematicCameraEnabled) {
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }
    public void setCinematicCameraEnabled(boolean enabled) { this.cinematicCameraEnabled = enabled; }
}
