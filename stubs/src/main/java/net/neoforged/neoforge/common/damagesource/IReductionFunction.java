// Stand-in for NeoForge's IReductionFunction: only the members Fenvilia uses.
package net.neoforged.neoforge.common.damagesource;

/** Changes how much a reduction step takes off a hit: given the step's reduction, returns the new one. */
@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionIn);
}
