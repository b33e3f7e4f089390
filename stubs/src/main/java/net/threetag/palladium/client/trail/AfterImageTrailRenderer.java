// Stand-in for Palladium's AfterImageTrailRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.trail;

public class AfterImageTrailRenderer {
    public static class Data {
    }
}
