// Stand-in for Minecraft's Options: only the members Fenvilia uses.
package net.minecraft.client;

/** The client settings the project reads: HUD hidden, camera view, and the action keys. */
public class Options {
    /** The render distance setting, in chunks. */
    private int renderDistance = 12;

    /** The render distance in use, in chunks. */
    public int getEffectiveRenderDistance() {
        // Unlike Minecraft, not capped by the server's distance.
        return renderDistance;
    }
    public boolean hideGui;
    public final KeyMapping keyAttack = new KeyMapping("key.attack");
    public final KeyMapping keyUse = new KeyMapping("key.use");
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
    public final KeyMapping keySprint = new KeyMapping("key.sprint");
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }
}
