// Stand-in for Palladium's TrailRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.trail;

public class TrailRenderer<T> {
}
