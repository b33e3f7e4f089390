// Stand-in for Palladium's IconRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.icon;

public class IconRenderer {
}
