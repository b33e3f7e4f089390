// Stand-in for Palladium's LeggedModel: only the members Fenvilia uses.
package net.threetag.palladium.client.model;

public interface LeggedModel {
}
