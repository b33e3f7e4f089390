// Stand-in for Palladium's TrailRendererSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.trail;

import net.threetag.palladium.documentation.Documented;

/** Reads one kind of trail renderer from JSON. */
public abstract class TrailRendererSerializer<T extends TrailRenderer<?>> implements Documented<TrailRenderer<?>, T> {
}
