// Stand-in for Palladium's GrappleHookRenderState: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.state;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** A grapple cable from its owner to a point: the beam drawn and where. */
public class GrappleHookRenderState {
    public LivingEntity owner;
    public Identifier beamRendererId;
    public float partialTick;
    public double x;
    public double y;
    public double z;
    public int lightCoords;
}
