// Stand-in for Palladium's CostDisplay: only the members Fenvilia uses.
package net.threetag.palladium.logic.cost;

public class CostDisplay {
}
