// Stand-in for Palladium's ModeSwitchMenu: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

import java.util.List;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.threetag.palladium.network.SelectModePacket;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.ability.keybind.MouseClickKeyBind;

/**
 * The ability bar's menu for picking a mode of a mode-switch ability: it lists the available mode
 * keys with the active one highlighted; a right click moves the highlight on, a left click confirms.
 */
public class ModeSwitchMenu {
    private AbilityInstance<?> ability;
    private List<String> keys;
    private int selected;

    /** Opens the menu on the ability's available mode keys, highlighting the active one. */
    public ModeSwitchMenu(AbilityInstance<?> ability, List<String> keys) {
        this.ability = ability;
        this.keys = List.copyOf(keys);
        this.selected = this.keys.indexOf(ModeSwitchAbility.getActiveKey(ability));
    }

    /** Handles a mouse click while the menu shows; true when the menu used it. */
    public boolean onClick(MouseClickKeyBind.ClickType clickType) {
        if (ability == null || keys.isEmpty()) return false;
        if (clickType == MouseClickKeyBind.ClickType.RIGHT_CLICK) {
            selected = (selected + 1) % keys.size();
        } else {
            confirm();
        }
        return true;
    }

    /** Asks the server to select the highlighted mode (unless it is already active) and closes the menu. */
    private void confirm() {
        if (ability != null && selected >= 0 && selected < keys.size()) {
            String key = keys.get(selected);
            if (!key.equals(ModeSwitchAbility.getActiveKey(ability))) {
                ClientPacketDistributor.sendToServer(new SelectModePacket(ability.getReference(), key));
            }
        }
        ability = null;
    }
}
