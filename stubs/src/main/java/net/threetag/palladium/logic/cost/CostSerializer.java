// Stand-in for Palladium's CostSerializer: only the members Fenvilia uses.
package net.threetag.palladium.logic.cost;

public class CostSerializer<T> {
}
