package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Single-player sessions whose client jobs read what the integrated server sends the client: entities, block entities, powers, attachments and items. */
class ClientSyncSessionsTest {
    /**
     * Filled into every %1$s of the HUD script, so the power, its keys and its purchase all name
     * the same id.
     */
    private static final String SPACE_TIME = "fenvilia:special_power/space_time_manipulation";

    @Test
    void theOwnerOpensTheCompanionsEquipmentScreenAndMovesAnItemIntoIt() throws Exception {
        // The later give of three ingots makes the moved stack x3, which tells it apart from the
        // single ingot used on the Human first.
        String output = FenviliaStartTest.run("""
                /summon fenvilia:human 2 64 0
                /give Player minecraft:netherite_ingot
                > use fenvilia:human
                /give Player minecraft:netherite_ingot 3
                > sneak on
                > use fenvilia:human
                > widgets
                > click 69
                > click 10
                > screen
                """, "--op");
        // The client's menu finds the Human under the server's id in its own level.
        assertTrue(output.matches("(?s).*Screen: CompanionEquipmentScreen \"Human\"\\Rtext \"Inventory\"\\Rtext \"Hands\"\\Rtext \"Human\".*"), output);
        assertTrue(output.matches("(?s).*Menu fenvilia:companion_equipment \"Human\":\\R  10: minecraft:netherite_ingot x3\\R.*"), output);
        // Any exception text in the log fails the session, even when every screen line matched.
        assertFalse(output.contains("Exception"), output);
    }

    @Test
    void theHudDrawsTheLocalPlayersPowersAndAttachmentsAsTheServerHoldsThem() throws Exception {
        // The whole block goes through formatted, so a literal percent sign in this script would
        // have to be written %%.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/solar_absorption Player
                /time set noon
                > wait 100
                > hud
                /superpower add fenvilia:special_power/electrokinesis Player
                > key fenvilia:special_power/electrokinesis#lightning_bolt
                > wait 2
                > hud
                /superpower add %1$s Player
                > key %1$s#time_techniques
                > wait 1
                > hud
                > key %1$s#time_techniques
                > buy %1$s#time_slow_dummy
                > key %1$s#time_slow
                > key %1$s#time_technique_use
                > wait 2
                > hud
                /give Player fenvilia:glock_18
                /give Player fenvilia:bullet 30
                > key fenvilia:items/weapons/guns/glock_18#reload
                > wait 10
                > hud
                """.formatted(SPACE_TIME), "--op");
        // The meter shows for the power the client now knows (its fill is the synced meter over the synced maximum).
        assertTrue(output.contains("HUD layer fenvilia:solar_absorption: texture fenvilia:textures/gui/special_power/solar_absorption/meter_base.png"), output);
        // The lightning bolt's key, held on the server, shows the energy meter on the client.
        assertTrue(output.contains("HUD layer fenvilia:electrokinesis: box 170x5 #ff20323d"), output);
        // The technique menu's key shows the selected mode, then a time field on (a synced attachment) shows it on.
        assertTrue(output.contains("\"Time Fields\", \"[OFF] Time Forward\", \"Time field radius: 5\""), output);
        // Both the [OFF] Time Forward and the [ON] Time Slow lines must appear, so the hud dumps
        // from before and after the time field is switched on are both needed.
        assertTrue(output.contains("\"Time Fields\", \"[ON] Time Slow\", \"Time field radius: 5\""), output);
        // The held gun's reload (a component sent but not saved) counts down by the level's synced time.
        assertTrue(output.contains("HUD layer fenvilia:gun_reload: \"Reloading 0.9s\""), output);
    }

    @Test
    void theClientsCopyOfThePlayerWearsTheRedQuiverAndItsLayerTakesTheDye() throws Exception {
        // The layer's texture name carries the dye colour as a decimal number, and that number is
        // what the layer assertion matches.
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:quiver
                /give Player minecraft:red_dye
                > craft fenvilia:quiver minecraft:red_dye
                > curio back
                > layers
                """, "--op");
        assertTrue(output.contains("Client's curio back 0: fenvilia:quiver x1"), output);
        // curio_dye_color reads the client's back slot: the red dye's colour, not the default 10939135.
        assertTrue(output.contains("Render layer DefaultPackRenderLayer: texture fenvilia:textures/models/quiver_11546150"), output);
    }

    @Test
    void theArcReactorConstructorOffersTheReactorsAndShowsTheServersAnswer() throws Exception {
        // The regex needs the five buttons in this order, numbered #1 to #5, each on its own line.
        String output = FenviliaStartTest.run("""
                /setblock -2 64 -2 fenvilia:arc_reactor_constructor
                > use -2 64 -2
                > widgets
                > press Arc Reactor I
                > press Fabricate
                > widgets
                """, "--op");
        // The client's menu finds the block entity the server sent: a reactor-only bench.
        assertTrue(output.matches("(?s).*#1 button \"Arc Reactor I\"\\R#2 button \"Arc Reactor II\"\\R#3 button \"Arc Reactor III\"\\R"
                + "#4 button \"Arc Reactor IV\"\\R#5 button \"Fabricate\".*"), output);
        // Nothing in this script gives the player an exosuit, so Fabricate is refused, and this
        // text is the server's reply reaching the screen.
        assertTrue(output.contains("text \"Modular Exosuit upgrade required.\""), output);
    }
}
