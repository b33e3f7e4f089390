// Stand-in for Palladium's AddonPackLoader: only the members Fenvilia uses.
package net.threetag.palladium.addonpack;

public class AddonPackLoader<T> {
}
