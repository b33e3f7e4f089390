// Stand-in for Minecraft's AvatarRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends net.minecraft.client.renderer.entity.state.HumanoidRenderState
        implements com.zigythebird.playeranim.accessors.IAvatarAnimationState {
    /** Added by PlayerAnimationLib's mixin: whether this state is drawn for the first-person view. */
    private boolean firstPersonPass;

    @Override
    public boolean playerAnimLib$isFirstPersonPass() {
        return firstPersonPass;
    }

    @Override
    public void playerAnimLib$setFirstPersonPass(boolean firstPersonPass) {
        this.firstPersonPass = firstPersonPass;
    }

    public PlayerSkin skin;
    public int arrowCount;
    public int stingerCount;
    public boolean isSpectator;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public boolean showExtraEars;
    /** The parrot variant on each shoulder, or null. */
    public Object parrotOnLeftShoulder;
    public Object parrotOnRightShoulder;
    public final ItemStackRenderState heldOnHead = new ItemStackRenderState();

}
