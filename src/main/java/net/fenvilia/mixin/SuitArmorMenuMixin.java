/*
 * Changes how the client's mode switch menu handles the suit's armor ability. A right click
 * confirms the current selection at once and counts as handled, but only under these conditions:
 * the menu shows the exact "armor" ability instance of the power returned for suit part 1, that
 * ability is enabled, and SuitArmorModes reports availability. Each time confirm runs on that
 * ability, a selected key of "mask" or "weapon_mode" that is already the active mode causes a
 * SelectModePacket for it to be sent to the server first. The menu's own confirm logic then runs
 * as usual.
 */
package net.fenvilia.mixin;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.fenvilia.power.exosuit.SuitArmorModes;
import net.fenvilia.power.exosuit.SuitModels;
import net.threetag.palladium.client.gui.screen.abilitybar.ModeSwitchMenu;
import net.threetag.palladium.network.SelectModePacket;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.ability.keybind.MouseClickKeyBind;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ModeSwitchMenu.class)
abstract class SuitArmorMenuMixin {
    /**
     * These shadow fields give access to the menu's ability, its mode keys and the selected index.
     * Both handlers below read them.
     */
    @Shadow private AbilityInstance<?> ability;
    @Shadow private List<String> keys;
    @Shadow private int selected;

    @Shadow private void confirm() {}

    @Inject(method = "onClick", at = @At("HEAD"), cancellable = true, remap = false)
    private void fenvilia$heldArmor(MouseClickKeyBind.ClickType clickType, CallbackInfoReturnable<Boolean> call) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Other click types fall through to the menu's own onClick. So does a missing player or
        // ability.
        if (player == null || this.ability == null || clickType != MouseClickKeyBind.ClickType.RIGHT_CLICK) {
            return;
        }

        var power = SuitModels.powerForPart(player, 1);
        // The check uses reference equality, so the menu must hold the very instance stored under
        // "armor", not an equal one.
        if (power != null && power.getAbilities().get("armor") == this.ability && this.ability.isEnabled() && SuitArmorModes.available(player)) {
            this.confirm();
            // Setting a return value cancels onClick, so the original click handling does not also
            // run after confirm.
            call.setReturnValue(true);
        }
    }

    @Inject(method = "confirm", at = @At("HEAD"), remap = false)
    private void fenvilia$repeatArmor(CallbackInfo call) {
        LocalPlayer player = Minecraft.getInstance().player;
        // A selected index of -1, or one past the end of keys, means nothing usable is picked. It
        // returns here, before keys.get could throw.
        if (player == null || this.ability == null || this.selected < 0 || this.selected >= this.keys.size()) {
            return;
        }

        var power = SuitModels.powerForPart(player, 1);
        if (power != null && power.getAbilities().get("armor") == this.ability && SuitArmorModes.available(player)) {
            String key = this.keys.get(this.selected);
            // The packet is sent only when the selection equals the currently active key. This
            // injection is not cancellable, so confirm still continues afterwards.
            if (key.equals(ModeSwitchAbility.getActiveKey(this.ability)) && (key.equals("mask") || key.equals("weapon_mode"))) {
                ClientPacketDistributor.sendToServer(new SelectModePacket(this.ability.getReference(), key));
            }
        }
    }
}
