/*
 * Checks quiver_selector and open_quiver against a bullet belt worn in the Curios body slot.
 * wearBelt fills the belt with rounds of a test bullet type that is registered once for the class.
 * use drives one press and release of an ability's held key bind, with a tick after each half.
 * Selection is read back from the belt with Quiver.selected, opening is read from the player's
 * open container menu, and the belt's power is read from its Palladium powers component.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fenvilia.power.PowerTestGame;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.Quiver;
import net.fenvilia.weapon.QuiverMenu;
import net.fenvilia.weapon.WeaponComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.entity.PlayerSlot;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.registry.PalladiumRegistryKeys;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** quiver_selector and open_quiver acting on a worn bullet belt. */
class QuiverAbilitiesTest {
    private static final String ROUND = "fenvilia:test_ability_round";
    /**
     * Ends an ability's JSON with a held key bind, no conditions, and the closing braces.
     */
    private static final String HELD = ",\"state\":{\"enabling\":{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}}";

    @BeforeAll
    static void register() {
        PowerTestGame.start();
        // The bullet is registered only when its id is absent, so a second run in the same
        // registry does not register it twice.
        if (FenviliaRegistries.BULLETS.byId(ROUND).isEmpty()) FenviliaRegistries.BULLETS.register(ROUND,
                new RegistryEntries.Bullet(ROUND, "minecraft:paper", 1F, 0F, false, false, List.of(), 0, 0F, 0F, 0F, 0F,
                        "", false, null, "", null, "bullet", "bullet", "", ""));
    }

    private static ItemStack rounds(int count) {
        // Marks the paper stack with the test bullet's id through the bullet component.
        ItemStack stack = new ItemStack(Items.PAPER, count);
        stack.set(WeaponComponents.BULLET.get(), Identifier.parse(ROUND));
        return stack;
    }

    /** A belt holding rounds in slots 1 and 4 only, worn in the body slot. */
    private static ItemStack wearBelt(ServerPlayer player) {
        ItemStack belt = new ItemStack(Quiver.BELT.get());
        // Six slots are indexed 0 to 5: three rounds sit in slot 1, five in slot 4, and the rest
        // are empty.
        Quiver.store(belt, List.of(ItemStack.EMPTY, rounds(3), ItemStack.EMPTY, ItemStack.EMPTY, rounds(5), ItemStack.EMPTY));
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("body").orElseThrow().getStacks().setStackInSlot(0, belt);
        return belt;
    }

    private static void use(ServerPlayer player, AbilityInstance<?> instance) {
        KeyBindEnablingHandler key = (KeyBindEnablingHandler) instance.getAbility().getStateManager().getEnablingHandler();
        // With held behaviour, the press enables the ability and the release disables it. The tick
        // after each step lets the ability act on both changes.
        key.onKeyPressed(player, instance);
        PowerTestGame.tick(player, 1);
        key.onKeyReleased(player, instance);
        PowerTestGame.tick(player, 1);
    }

    @Test
    void eachActivationSelectsTheNextLoadedSlotOfTheWornBelt() {
        ServerPlayer player = PowerTestGame.player();
        ItemStack belt = wearBelt(player);
        AbilityInstance<?> selector = PowerTestGame.grant(player, "select",
                "{\"type\":\"fenvilia:quiver_selector\",\"ammunition\":\"bullets\"" + HELD).getAbilities().get("select");
        // Before any use, the selection already sits on slot 1, the first loaded slot.
        assertEquals(1, Quiver.selected(belt));
        use(player, selector);
        assertEquals(4, Quiver.selected(belt));
        use(player, selector);
        // From slot 4, the search passes empty slot 5 and wraps through empty slot 0 back to slot
        // 1.
        assertEquals(1, Quiver.selected(belt), "wraps past the empty slots");
    }

    @Test
    void openingNeedsTheWornCarrierOfTheConfiguredKind() {
        ServerPlayer player = PowerTestGame.player();
        AbilityInstance<?> arrows = PowerTestGame.grant(player, "arrows", "{\"type\":\"fenvilia:open_quiver\"" + HELD).getAbilities().get("arrows");
        AbilityInstance<?> bullets = PowerTestGame.grant(player, "bullets",
                "{\"type\":\"fenvilia:open_quiver\",\"ammunition\":\"bullets\"" + HELD).getAbilities().get("bullets");
        wearBelt(player);
        // arrows names no ammunition and opens nothing for the worn bullet belt, so the inventory
        // menu stays open.
        use(player, arrows);
        assertSame(player.inventoryMenu, player.containerMenu, "no quiver is worn");
        use(player, bullets);
        assertInstanceOf(QuiverMenu.class, player.containerMenu);
    }

    /** Curios tells the belt it is equipped, and the worn belt then carries its power for that slot. */
    @Test
    void aBeltPutInItsSlotCarriesItsPower() {
        ItemStack belt = wearBelt(PowerTestGame.player());
        // The power id comes from Quiver.Kind.BULLETS and is looked up in the player's Palladium
        // power registry.
        var power = PowerTestGame.player().registryAccess().lookupOrThrow(PalladiumRegistryKeys.POWER).getOrThrow(
                ResourceKey.create(PalladiumRegistryKeys.POWER, Quiver.Kind.BULLETS.power()));
        assertTrue(belt.get(PalladiumDataComponents.Items.POWERS.get()).contains(PlayerSlot.getCuriosSlot("body"), power));
    }
}
