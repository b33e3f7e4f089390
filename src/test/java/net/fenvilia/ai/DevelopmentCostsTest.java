/*
 * Checks that the cost of developing an AI grows with the roles chosen, that one AI chip is always
 * part of it, and that bad role sets or part names are refused.
 */
package net.fenvilia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EnumSet;
import java.util.Set;

import net.fenvilia.TestGame;

import org.junit.jupiter.api.Test;

/** The cost of developing an AI, read from fenvilia:ai/development.json when the server starts. */
class DevelopmentCostsTest {
    @Test
    void costScalesWithTheChosenRolesAndAlwaysTakesOneChip() {
        // Starts the server first; the costs are read from server data.
        TestGame.server();
        var two = DevelopmentCosts.forRoles(EnumSet.of(AIIdentity.Kind.UTILITY, AIIdentity.Kind.TACTICAL));
        // With two roles, each of the three cost values is 4.
        assertEquals(new DevelopmentCosts.Cost(4, 4, 4), two);
        var ingredients = two.ingredients();
        assertEquals(1, ingredients.get(DevelopmentCosts.item("ai_chip")));
        assertEquals(4, ingredients.get(DevelopmentCosts.item("memory_module")));
        // An empty role set is refused.
        assertThrows(IllegalArgumentException.class, () -> DevelopmentCosts.forRoles(Set.of()));
        // GENERALIST on its own is refused as well.
        assertThrows(IllegalArgumentException.class, () -> DevelopmentCosts.forRoles(EnumSet.of(AIIdentity.Kind.GENERALIST)));
        assertThrows(IllegalArgumentException.class, () -> DevelopmentCosts.item("no_such_part"));
    }
}
