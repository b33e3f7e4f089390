package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The exosuit bench, the arc reactor, a gun and the mod's own recipes, driven from the player's input. */
class ExosuitAndWeaponsInputTest {
    private static final String GUN = "fenvilia:items/weapons/guns/glock_18";

    private static String shots(int count) {
        return ("> key " + GUN + "#trigger\n> release " + GUN + "#trigger\n> wait 5\n").repeat(count);
    }

    @Test
    void aBenchBuildsAModuleAReactorTakesFuelAGunFiresOnlyWhenLoadedAndEachRecipeTypeCrafts() throws Exception {
        String output = FenviliaStartTest.run("""
                /setblock 2 64 2 fenvilia:exosuit_assembly_bench
                /setblock 1 64 2 fenvilia:exosuit_assembly_bench[part=right]
                /give Player palladium:titanium_ingot 8
                /give Player fenvilia:palladium_nugget 8
                /give Player fenvilia:arc_reactor_i
                > use 2 64 2
                > button 34
                > button 53
                > close
                > hold 2
                > sneak on
                > use
                > shift 29
                > close
                > inventory
                /give Player fenvilia:glock_18
                /give Player fenvilia:bullet 30
                /summon minecraft:zombie 0.5 64 4.5
                > hold 4
                > look 0.5 65 4.5
                > key %1$s#aim
                %2$s> attack zombie
                > key %1$s#reload
                > wait 40
                > release %1$s#reload
                > inventory
                %3$s> attack zombie
                /give Player fenvilia:impact_arrow 4
                /give Player minecraft:red_dye 2
                /give Player minecraft:blue_dye
                /give Player fenvilia:quiver
                /give Player fenvilia:operating_system_octant
                /give Player fenvilia:injection_arrow
                /give Player fenvilia:fenvilia_serum
                /give Player minecraft:lava_bucket
                > craft minecraft:red_dye air air fenvilia:impact_arrow
                > craft fenvilia:quiver minecraft:blue_dye
                > craft minecraft:red_dye air air fenvilia:operating_system_octant
                > craft fenvilia:injection_arrow fenvilia:fenvilia_serum
                > craft minecraft:lava_bucket fenvilia:palladium_nugget
                """.formatted(GUN, shots(6), shots(8)), "--op");
        // Energy System I, built on the bench's energy page (menu button 2 at revision 2, then build at revision 3).
        assertTrue(output.contains("Screen: AssemblyScreen \"Exosuit Assembly Bench\""), output);
        assertTrue(output.matches("(?s).*  0: palladium:titanium_ingot x4\\R  1: fenvilia:palladium_nugget x3\\R"
                + "  2: fenvilia:arc_reactor_i x1\\R  3: fenvilia:energy_system_i x1\\R.*"), output);
        assertTrue(output.contains("Screen: ReactorScreen"), output);
        // Six pulls on an empty gun leave the zombie standing; a reload takes 17 rounds and eight shots kill it.
        assertTrue(output.contains("The nearest minecraft:zombie is out of reach, 4 blocks away"), output);
        assertTrue(output.contains("  5: fenvilia:bullet x13"), output);
        assertTrue(output.contains("There is no minecraft:zombie in this level"), output);
        for (String recipe : new String[]{"fenvilia:impact_arrow x4 (recipe fenvilia:arrow_dye)", "fenvilia:quiver x1 (recipe fenvilia:quiver_dye)",
                "fenvilia:operating_system_octant x1 (recipe fenvilia:octant_dye)", "fenvilia:injection_arrow x1 (recipe fenvilia:injection_arrow_load)",
                "fenvilia:incendiary_fuel x4 (recipe fenvilia:incendiary_fuel)"}) {
            assertTrue(output.contains("Crafted " + recipe), output);
        }
    }
}
