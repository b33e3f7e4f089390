// Stand-in for Palladium's CustomProjectileRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity;

public class CustomProjectileRenderer {
}
