// Stand-in for Minecraft's InteractionResult: only the members Fenvilia uses.
package net.minecraft.world;

public class InteractionResult {
    /** The same result, telling the game not to swap the held item; the stand-in keeps no held-item context, so the result is unchanged. */
    public InteractionResult withoutItem() {
        return this;
    }

    /** The action was done; the hand swings. */
    public static final InteractionResult SUCCESS = new InteractionResult(true);

    /** Nothing was done; the next handler may act. */
    public static final InteractionResult PASS = new InteractionResult(false);

    private final boolean consumesAction;

    private InteractionResult(boolean consumesAction) {
        this.consumesAction = consumesAction;
    }

    /** Whether the interaction was used up (so no other handler runs). */
    public boolean consumesAction() {
        return consumesAction;
    }
}
