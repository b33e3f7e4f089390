// Stand-in for Palladium's ModelLayerManager: only the members Fenvilia uses.
package net.threetag.palladium.client.model;

public class ModelLayerManager {
}
