// Stand-in for Palladium's TrailRendererSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.trail;

public class TrailRendererSerializer<T> {
}
