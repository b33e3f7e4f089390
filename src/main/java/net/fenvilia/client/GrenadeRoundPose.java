/*
 * Animation layer that hides grenade round bones beyond the loaded count. tick reads the chest
 * item's loaded count and installed flag for each side. get3DTransform then scales each round bone
 * by its trailing digit.
 */
package net.fenvilia.client;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.exosuit.PropulsionGrenades;

/** Shows only as many cluster round bones on each side as grenades are
 * loaded there; active while grenades are installed on either side. */
final class GrenadeRoundPose implements IAnimation {

    private final Avatar owner;
    /**
     * Loaded grenades per side (index 0 left, 1 right), refreshed on each tick.
     */
    private final int[] counts = new int[2];
    private boolean active;

    GrenadeRoundPose(Avatar owner) {
        this.owner = owner;
    }

    @Override
    public void tick(AnimationData data) {
        ItemStack chest = owner.getItemBySlot(EquipmentSlot.CHEST);
        // Resetting before the loop keeps the layer active only while at least one side is still
        // installed.
        active = false;
        for (int n = 0; n < 2; n++) {
            counts[n] = PropulsionGrenades.count(chest, n);
            active |= PropulsionGrenades.installed(chest, n);
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        for (int n = 0; n < 2; n++) {
            String prefix = "cluster_round_" + (n == 0 ? "left" : "right") + "_";
            if (bone.name.startsWith(prefix)) {
                // Only the last character is read as the index, so suffixes 0 to 9 are
                // distinguished. With 2 loaded, bones ending in 0 and 1 keep scale 1 and the bone
                // ending in 2 is scaled to 0.
                int index = bone.name.charAt(bone.name.length() - 1) - '0';
                float scale = index < counts[n] ? 1f : 0f;
                bone.scale.set(scale, scale, scale);
                // Stops at the first prefix that matches, since the two side prefixes never match
                // the same name.
                return;
            }
        }
    }
}
