// Stand-in for Palladium's CostSerializer: only the members Fenvilia uses.
package net.threetag.palladium.logic.cost;

import net.threetag.palladium.documentation.Documented;

/** Reads and documents one kind of Cost. */
public abstract class CostSerializer<T extends Cost> implements Documented<Cost, T> {
}
