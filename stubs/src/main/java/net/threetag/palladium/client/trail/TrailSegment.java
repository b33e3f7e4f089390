// Stand-in for Palladium's TrailSegment: only the members Fenvilia uses.
package net.threetag.palladium.client.trail;

public class TrailSegment<T> {
}
